/*
 * Gives subclasses a shared busy indicator, delayed actions on one handler, and logging tagged
 * with the subclass name. onCreate stores the activity in context, so a subclass must call
 * super.onCreate before it uses that field. base_working stays null unless a subclass assigns a
 * view; after that, setWorking and its delayed forms show or hide that view.
 */
package pl.pridaro.esystaxi.client;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class BaseActivity extends AppCompatActivity {

    /*
**************************************************************************************************
*                                                 VARIABLES *
**************************************************************************************************
*/
    static final String TAG = "AcmeClientWWWAnd";

    /**
     * Assigned this in onCreate and null before then.
     */
    protected BaseActivity context;

    /**
     * Busy indicator view; while it is null, setWorking does nothing.
     */
    protected View base_working = null ;

    /**
     * Created with the activity, so it posts to the looper of the thread that built the activity;
     * both delayed helpers queue their actions on it.
     */
    final Handler handler = new Handler();

    /**
     * The runtime subclass name, for example ClientActivity, so log lines name the concrete
     * screen.
     */
    final String class_name = this.getClass ().getSimpleName ();

    protected Toolbar toolbar;
    protected Toolbar toolbar_bottom;

    /*
**************************************************************************************************
* ACTIVITY *
**************************************************************************************************
*/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
    }

    @Override
    protected void onStart ()
    {
        super.onStart ();
    }

    @Override
    protected void onStop ()
    {
        super.onStop ();
    }

    /**
     * GONE, unlike INVISIBLE, also gives back the indicator's layout space when work ends.
     */
    public void setWorking(boolean working)
    {
        if (base_working != null) {
            if (working) {
                base_working.setVisibility(View.VISIBLE);
                base_working.invalidate();
            } else {
                base_working.setVisibility(View.GONE);
                base_working.invalidate();
            }
        }
    }

    protected void setWorkingDelayed(final boolean working, long delay)
    {
        handler.postDelayed (() -> setWorking (working), delay);
    }

    /**
     * With the 2000 ms default, setWorkingDelayed(false) hides the indicator two seconds after the
     * call.
     */
    public void setWorkingDelayed(final boolean working)
    {
        setWorkingDelayed (working, 2000);
    }

    protected void finishDelayed(long delay)
    {
        handler.postDelayed (() -> finish (), delay);
    }

    protected void finishDelayed()
    {
        // The same 2000 ms default as setWorkingDelayed, so finishDelayed() closes the screen two
        // seconds later.
        finishDelayed (2000);
    }
    @Override
    protected void onDestroy ()
    {
        super.onDestroy ();
    }

    /*
**************************************************************************************************
* LOGGING *
**************************************************************************************************
*/

    protected void logi(Object o)
    {
        // Unlike logd, this logs whatever the value of BuildConfig.DEBUG.
        Log.i (TAG, class_name + ": " + o);
    }

    public void logd(Object o)
    {
        // The "*" prefix marks debug lines. With DEBUG false in this BuildConfig, nothing is
        // logged.
        if (BuildConfig.DEBUG) Log.i (TAG, "*" +
                class_name + ": " + o);
    }

    protected void loge(String s)
    {
        Log.e (TAG, class_name + ": " + s);
    }

    protected void loge(String s, Throwable t)
    {
        // Passing the throwable makes logcat print its stack trace below the message.
        Log.e (TAG, class_name + ": " + s, t);
    }
}
