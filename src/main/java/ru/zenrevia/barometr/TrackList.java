package ru.zenrevia.barometr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Keeps one TrackRow per track inside container and forwards row actions to an outer listener.
 */
public class TrackList extends RelativeLayout implements TrackRow.TrackRowListern {
/*                                         Поля класса                                       */
    private LinearLayout container;     // Контейнер чтобы добавлять строки

    /* Интерфейс обработчика событий для трека */
    public interface  TrackListListern {
        void TrackDelete(String track);
        void TrackShow(String track);
        void TrackExport(String track);
    }

    private TrackListListern mListern = null;

/*                                       Конструкторы                                        */
/* <-- Конструкторы */
    public TrackList(Context context) {
        super(context);
        initComponents();
    }

    public TrackList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }
/* Конструкторы --> */

/*                                Инициализация компонента                                   */
/* <-- Инициализация компонента */
    private void initComponents() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.track_list, this);

        container = (LinearLayout) findViewById(R.id.track_list_container);
    }
/* Инициализация компонента --> */

/*                                    TrackRowListern                                        */
/* <-- TrackRowListern */
    /* Удалить трек */
    @Override
    public void Delete(String trackName) {
        // найдем строчку c trackName
        int i = 0;
        // Every child of container is cast to TrackRow, so only TrackRow views may be added to it.
        for ( ; i < container.getChildCount(); i++) {
            TrackRow tr = (TrackRow) container.getChildAt(i);
            if(trackName.equals(tr.getTrackName())) {
                // Если интересующий нас трек, то удаляем его
                container.removeViewAt(i);
                if(mListern != null) mListern.TrackDelete(trackName);
                break;  // теоретически может быть только 1 совпадение
            }
        }
    }

    /* Отобразить трек на карте */
    @Override
    public void Show(String trackName) {
        if(mListern != null) mListern.TrackShow(trackName);
    }

    /* Экспортировать трек */
    @Override
    public void Export(String trackName) {
        if(mListern != null) mListern.TrackExport(trackName);
    }
/* TrackRowListern --> */
    public void setTrackListListern(TrackListListern listern) {
        // This may be null, and every callback checks for null before forwarding.
        mListern = listern;
    }

    /* Добавить информацию о треке */
    public void addTrack(String trackName){
        // <-- Теперь создадим новую строку по обнаруженным суточным трекам
        TrackRow trackRow = new TrackRow(getContext());
        // The track name must be set before the row is added because setTrackName parses it and
        // fixes whether the row is editable.
        trackRow.setTrackName(trackName);
        // Сделаем обсервером
        trackRow.setTrackRowListern(TrackList.this);
        //Теперь добавим строку в лист
        container.addView(trackRow);
    }
}
