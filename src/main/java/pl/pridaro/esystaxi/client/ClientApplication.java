/*
 * Sets up ACRA crash reporting for the whole process. The class annotations set the JSON report
 * format, the logcat capture and the HTTP POST target, and onCreate adds toast and dialog texts
 * from resources before it starts ACRA.
 */
package pl.pridaro.esystaxi.client;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * The logcat arguments keep only the last 1000 lines, each in threadtime format with date, time
 * and thread ids.
 */
@AcraCore (buildConfigClass = BuildConfig.class, reportFormat = StringFormat.JSON, logcatArguments = { "-t", "1000", "-v", "threadtime" })
@AcraHttpSender(uri = "https://bugs.devcode.example/collect/cabapp-client-www-android/",
        httpMethod = HttpSender.Method.POST
        )
public class ClientApplication extends Application {

    @Override
    public void onCreate() {

        // The builder is made from this application, so the class annotations supply its base
        // settings before the plugin settings below.
        final CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);

        builder.getPluginConfigurationBuilder (ToastConfigurationBuilder.class)
                .setResText(R.string.crash_toast_text);

        builder.getPluginConfigurationBuilder (DialogConfigurationBuilder.class)
                .setResText(R.string.crash_dialog_text)
                .setResIcon(android.R.drawable.ic_dialog_info)
                .setResTitle(R.string.app_name)
                .setResCommentPrompt(R.string.crash_dialog_comment_prompt)
                .setResTheme(R.style.ESYSCrashDialog)
                .setEnabled(true);


        // init runs before super.onCreate, so reporting is active before the rest of application
        // startup.
        ACRA.init(this, builder);
        super.onCreate();

    }
}
