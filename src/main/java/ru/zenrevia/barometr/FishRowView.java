/*
 * Shows one catch row: a FishView plus an edit panel holding edit and delete buttons.
 * Long-pressing the fish view fades the panel in, and once that animation ends the panel is
 * enabled and a timer schedules a hide 5000 ms later. When the timer fires it posts to the row's
 * handler, which runs the hide animation on the handler's thread. Button clicks pass the row to
 * the registered RowActionListern, if any. The catch values live in the inner FishView, and this
 * row forwards its getters and setters to it, except the row id, which it keeps itself.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class FishRowView extends RelativeLayout {
    private LinearLayout editPanel;
    private FishView mFishView;
    private RowActionListern mListern;

    public FishRowView(Context context) {
        super(context);
        initComponents();
    }

    public FishRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    /**
     * The panel starts disabled. Its enabled flag marks a fully shown panel: it is set only when
     * the show animation ends and cleared as soon as the hide animation starts, and both
     * HideEditPanel and the timer task check it.
     */
    private void initComponents() {
        mListern = null;
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fish_row_view, this);
        editPanel = (LinearLayout) findViewById(R.id.fish_row_view_editPanel);
        editPanel.setEnabled(false);
        mFishView = (FishView) findViewById(R.id.fish_row_view_fishView);
        mFishView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Showing starts only from INVISIBLE. onAnimationStart makes the panel VISIBLE at
                // once, and it stays VISIBLE through the hide animation, so long presses during a
                // fade-in, while shown, or during a fade-out do nothing. Returning true consumes
                // the long press.
                if(editPanel.getVisibility() == INVISIBLE){
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.show_alfa_panel);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            editPanel.setVisibility(VISIBLE);
                        }
                        public void onAnimationEnd(Animation animation) {
                            editPanel.setEnabled(true);
                            // The 5000 ms countdown starts only after the panel is fully shown and
                            // enabled, so the check inside HideEditPanel passes here.
                            HideEditPanel(5000);
                        }
                        public void onAnimationRepeat(Animation animation) { }
                    });
                    editPanel.startAnimation(animation);
                }
                return true;
            }
        });
        ImageView btnEdit = (ImageView) findViewById(R.id.fish_row_view_btnEdit);
        btnEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, clicks on the buttons are ignored.
                if(mListern != null){
                    mListern.onEditRow(FishRowView.this);
                }
            }
        });
        ImageView btnDelet = (ImageView) findViewById(R.id.fish_row_view_btnDelete);
        btnDelet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListern != null){
                    mListern.onDeleteRow(FishRowView.this);
                }
            }
        });
    }

    public void setRowActionListern(RowActionListern listern){
        mListern = listern;
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the row. The timer thread uses it to hand off the hide animation instead of
     * touching the views itself.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hide_panel);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // Disabling at the start of the hide, not the end, makes any timer that fires
                    // during the fade-out skip sending another hide message.
                    editPanel.setEnabled(false);
                }
                public void onAnimationEnd(Animation animation) {
                    editPanel.setVisibility(INVISIBLE);
                }
                public void onAnimationRepeat(Animation animation) { }
            });
            editPanel.startAnimation(animation);
        }
    };
    // Hides the edit panel after the given delay if it is still shown
    private void HideEditPanel(long time)
    {
        if(editPanel.isEnabled()) {
            // Each call creates a new Timer with its own thread, and the task cancels that timer
            // after it runs once.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked again when the timer fires, since the panel may have been hidden or
                    // disabled during the delay. The one-shot timer's thread then ends.
                    if((editPanel.getVisibility() == VISIBLE) && editPanel.isEnabled()) {
                        // The message carries no data, and any message received triggers the hide
                        // animation.
                        handler.sendEmptyMessage(0);
                    }
                    timer.cancel();
                }
            }, time);
        }
    }

    /**
     * Defaults to -1 until setRowId is called. Unlike the other values, it is stored on the row
     * and not on the FishView.
     */
    private int mRowId = -1;
    public int getFishID() {
        return mFishView.getFishId();
    }
    public void setFishID(int fishID) {
        this.mFishView.setFishId(fishID);
    }
    public int getCathingId() {
        return mFishView.getCathingId();
    }
    public void setCathingId(int cathingId) {
        this.mFishView.setCathingId(cathingId);
    }
    public float getWeigthMax() {
        return mFishView.getMaxWeigth();
    }
    public void setWeigthMax(float weigthMax) {
        this.mFishView.setMaxWeigth(weigthMax);
    }
    public float getWeigthMin() {
        return mFishView.getMinWeight();
    }
    public void setWeigthMin(float weigthMin) {
        this.mFishView.setMinWeight(weigthMin);
    }
    public int getCount() {
        return mFishView.getCount();
    }
    public void setCount(int count) {
        this.mFishView.setCount(count);
    }
    public int getDataId() {
        return mFishView.getDataId();
    }
    public void setDataId(int dataId) {
        this.mFishView.setDataId(dataId);
    }
    public int getRowId() {
        return mRowId;
    }
    public void setRowId(int rowId) {
        this.mRowId = rowId;
    }

    /**
     * Callbacks receive the row itself, so the owner can read its row, data and fish ids to decide
     * what to edit or delete.
     */
    public interface RowActionListern{
        public void onDeleteRow(FishRowView row);
        public void onEditRow(FishRowView row);
    }
}
