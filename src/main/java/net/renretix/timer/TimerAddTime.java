/*
 * Lets the user pick minutes and seconds on two wheels plus an optional name, then stores the
 * result as a TimerItem through TimerDao. onCreate fills the wheels with 1 to 180 minutes and 0 to
 * 59 seconds and selects 30:00. Saving converts the choice to seconds, substitutes a default label
 * for an empty name, and closes only when the insert returns a non-negative value. Cancel, the
 * back image and the back key all leave through closeActivity with the scale-out transition.
 */
package net.renretix.timer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.renretix.timer.db.DbManager;
import net.renretix.timer.db.TimerDao;
import net.renretix.timer.widget.WheelView;

public class TimerAddTime extends Activity
{

    /**
     * Wheel items are decimal strings, and saveTime parses the selected one back with
     * Integer.parseInt, so entries must stay plain numbers.
     */
    private List<String> minutes;
    /**
     * Second wheel items, "0" to "59", where the index equals the value.
     */
    private List<String> seconds;
    private WheelView minuteWheel;
    private WheelView secondWheel;
    /**
     * Set to this activity in onCreate; saveTime uses it for toasts, resources and DbManager.
     */
    private Context context;

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveTime();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            closeActivity();
        }
    };

    /**
     * Reads the wheels, validates and inserts. Every outcome shows a toast, and only a successful
     * insert closes the screen.
     */
    private void saveTime()
    {
        TimerItem item = new TimerItem();
        // The sum is in seconds, e.g. 30 minutes and 15 seconds -> 1815.
        int minutes = Integer.parseInt(minuteWheel.getSeletedItem());
        int seconds = Integer.parseInt(secondWheel.getSeletedItem());
        item.durationSeconds = minutes * 60 + seconds;

        if( item.durationSeconds == 0 )
        {
            Toast.makeText(context, context.getResources().getText(R.string.ac_timer_addtime_tip_timenotset), Toast.LENGTH_SHORT).show();
        }
        else
        {
            EditText nameText = (EditText) findViewById(R.id.timer_addtime_et_name);
            item.label = nameText.getText().toString();
            // Only an exactly empty name gets the default label; a name of spaces is stored as
            // typed.
            if (item.label.equals(""))
            {
                item.label = context.getResources().getString(R.string.ac_timer_addtime_defaultname);
            }

            // The database is opened just for this insert and closed before the result is checked.
            // A negative return counts as failure and keeps the screen open so the user can try
            // again.
            DbManager dbm = DbManager.getInstance(context);
            dbm.openDatabase();
            long ret = TimerDao.insertTimer(item, dbm.getDatabase());
            dbm.close();
            if( ret >= 0 )
            {
                Toast.makeText(context, context.getResources().getText(R.string.ac_timer_addtime_tip_saved), Toast.LENGTH_SHORT).show();
                closeActivity();
            }
            else
            {
                Toast.makeText(context, context.getResources().getText(R.string.ac_timer_addtime_tip_erroroccur), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * overridePendingTransition has to follow finish directly to apply to this exit.
     */
    private void closeActivity()
    {
        finish();
        overridePendingTransition(R.anim.ani_scale_stay, R.anim.ani_scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_addtime);

        context = this;

        minutes = new ArrayList<String>();
        seconds = new ArrayList<String>();
        // 180 entries, so index i holds minute i+1 and the longest pick is 180:59, that is 10859
        // seconds.
        for (int j = 1; j <= 180; j++)
        {
            minutes.add("" + j);
        }
        for (int j = 0; j <= 59; j++)
        {
            seconds.add("" + j);
        }

        minuteWheel = (WheelView) findViewById(R.id.timer_addtime_wheelview_min);
        minuteWheel.setItems(minutes);
        // Index 29 holds "30", the default minute.
        minuteWheel.setSeletion(29);
        minuteWheel
                .setOnWheelViewListener(new WheelView.OnWheelViewListener()
                {
                    @Override
                    public void onChanged(int selectedIndex, String item) {
                    }
                });
        secondWheel = (WheelView) findViewById(R.id.timer_addtime_wheelview_sec);
        secondWheel.setItems(seconds);
        // Index 0 holds "0", so the default pick is exactly 30 minutes, or 1800 seconds.
        secondWheel.setSeletion(0);

        LinearLayout saveButton = (LinearLayout) findViewById(R.id.timer_addtime_head_llbt_save);
        LinearLayout cancelButton = (LinearLayout) findViewById(R.id.timer_addtime_head_llbt_cancel);

        saveButton.setOnClickListener(saveListener);
        cancelButton.setOnClickListener(cancelListener);

        ImageView backButton = (ImageView) findViewById(R.id.ibt_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            closeActivity();
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
