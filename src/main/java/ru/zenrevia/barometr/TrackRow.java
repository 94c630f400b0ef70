/*
 * Shows one track as a row: the track name plus a hidden panel of show, export and delete buttons.
 * Each button press is passed to a TrackRowListern together with the stored track name. A long
 * press on the name fades the panel in, and once the fade ends a hide is scheduled five seconds
 * later. A button press schedules an immediate hide. Timer tasks run on a background thread, so
 * they only send a message to the handler, which runs the fade-out. The row whose name matches
 * today's track is greyed, set in italic and never opens the panel.
 */
package ru.zenrevia.barometr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TrackRow extends RelativeLayout {
    /**
     * Starts true and is cleared by setTrackName for the current day's track. While it is false, a
     * long press never opens the panel.
     */
    private boolean isEdit = true;
    private LinearLayout editPanel;
    // Интерфейс обработчика событий для трека
    public interface TrackRowListern {
        void Delete(String track);
        void Show(String track);
        void Export(String track);
    }

    // возможность погасить панельку
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // The panel is disabled as soon as the fade-out starts, so later timer tasks and
            // HideEditPanel calls treat it as already hidden. It becomes INVISIBLE only when the
            // animation ends.
            Animation animation_hide = AnimationUtils.loadAnimation(getContext(), R.anim.hide_panel);
            animation_hide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    editPanel.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    editPanel.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            editPanel.startAnimation(animation_hide);
        }
    };


    private TextView txtName;       // Поле с текстом
    private TrackRowListern mListern = null;
    /**
     * Stays empty until setTrackName is called. The button handlers pass this value to the
     * listener unchanged.
     */
    private String mTrackName = "";
/*                                         Конструкторы                                             */

    public TrackRow(Context context) {
        super(context);
        initComponents();
    }

    public TrackRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    // Задать обработчик событий строки
    public void setTrackRowListern(TrackRowListern listern) {
        mListern = listern;
    }

    /**
     * Конструируем внутренности
     */
    private void initComponents() {
        // Подключим контент Activity
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.track_row, this);
        // Панелька возможных действий
        editPanel = (LinearLayout) findViewById(R.id.track_row_editPanel);
        // Starting disabled means a HideEditPanel call made before the panel was ever shown
        // schedules nothing.
        editPanel.setEnabled(false);
        // Название трэка
        txtName = (TextView) findViewById(R.id.track_row_ttackName);
        txtName.setOnLongClickListener(new OnLongClickListener() {
            @Override // нажатие
            public boolean onLongClick(View view) {
                // The panel opens only from the INVISIBLE state, so a long press while it is
                // showing or fading does nothing. The method returns true in every case, so the
                // long press is always consumed.
                if(isEdit && editPanel.getVisibility() == INVISIBLE) {
                    // вывод панельки для последующих действий
                    Animation animation_show = AnimationUtils.loadAnimation(getContext(), R.anim.show_alfa_panel);
                    animation_show.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            editPanel.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Enabling only after the fade-in finishes means hide requests made
                            // during the fade-in create no timer. Only the five-second hide
                            // started here is scheduled.
                            editPanel.setEnabled(true);
                            HideEditPanel(5000);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    editPanel.startAnimation(animation_show);
                }
                return true;
            }
        });

        // Кнопки отображения
        // Отобразить
        ImageView btn = (ImageView) findViewById(R.id.track_row_showInMap);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListern != null) {
                    mListern.Show(mTrackName);
                }
                // After notifying the listener, each button asks for an immediate hide. Even a
                // delay of 0 goes through the timer thread and then the handler.
                HideEditPanel(0);
            }
        });
        // Экспортировать
        btn = (ImageView) findViewById(R.id.track_row_export);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListern != null) {
                    mListern.Export(mTrackName);
                }
                HideEditPanel(0);
            }
        });
        //Удалить
        btn = (ImageView) findViewById(R.id.track_row_delete);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListern != null) {
                    mListern.Delete(mTrackName);
                }
                HideEditPanel(0);
            }
        });
    }

    /**
     * If the panel is disabled (never shown, still fading in, or already fading out), no timer is
     * created at all.
     */
    private void HideEditPanel(long msWait) {
        // A new one-shot Timer is started for each call and cancelled once it has fired. The check
        // inside run makes only the first task that finds the panel shown and enabled send the
        // hide message.
        if(editPanel.isEnabled()) {
            // Устновим таймер на погашение через msWait
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Example: a long press schedules a 5000 ms hide, then a button press
                    // schedules a 0 ms hide. The 0 ms task hides the panel, so when the 5000 ms
                    // task fires the panel is disabled and it sends nothing.
                    if (editPanel.getVisibility() == VISIBLE && editPanel.isEnabled()) {
                        handler.sendEmptyMessage(0);
                    }
                    // Cancelling the Timer after its single task runs ends that timer's background
                    // thread.
                    timer.cancel();
                }
            }, msWait);
        }
    }

/*                             Методы класса TrackRow                                       */
    /**
     * Определение имени трека по дате
     * @param date - дата на которую нуженимя трэка
     * @return - название для бд
     */
    private String GetCurrentTrackName(Date date) {
        // yyMMdd gives two digits each for year, month and day, so names have the form "t"
        // followed by six digits. setTrackName relies on this form both for the comparison and for
        // slicing.
        SimpleDateFormat df = new SimpleDateFormat("yyMMdd");
        String tn = "t" + df.format(date);
        return tn;
    }

    public String getTrackName() {
        return mTrackName;
    }

    // Установка имени трека
    public void setTrackName(String trackName) {
        mTrackName = trackName;
        // Проверка на текущий
        String curName = GetCurrentTrackName(new Date());
        // Only an exact match with today's name locks the row. Any other name, including one with
        // a different form, keeps editing allowed.
        if(curName.equals(trackName)) {
            isEdit = false;
            txtName.setTextColor(Color.DKGRAY);
            txtName.setTypeface(txtName.getTypeface(), Typeface.ITALIC);
        } else {
            isEdit = true;
        }

        // copyValueOf takes an offset and a count, so characters 1–2, 3–4 and 5–6 become YY, MM
        // and DD, and "tYYMMDD" is shown as "трек YY.MM.DD". A name shorter than seven characters
        // throws an out-of-range exception here.
        String tyear = String.copyValueOf(trackName.toCharArray(), 1, 2);
        String tmon = String.copyValueOf(trackName.toCharArray(), 3, 2);
        String tday = String.copyValueOf(trackName.toCharArray(), 5, 2);
        txtName.setText("трек " + tyear + "." + tmon + "." + tday);
    }
}
