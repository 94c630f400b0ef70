package ru.zenrevia.barometr;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The weather input panel holds temperature, the weather icon file name, wind speed and direction,
 * and a compass switch tied to the direction editor.
 */
public class WeatherEdit extends RelativeLayout {
/*                                Поля класса                                           */
    WindDegreesEdit windDegreesEdit;        // Поле где можно задавать направление ветра
    Switch compasSwitch;                    // Переключать ли компас

    // Флаг открытого диалога выбора иконки погоды
    private boolean flIconEdit = false;

    /*                                Конструкторы                                          */
/* <-- Конструкторы */
    public WeatherEdit(Context context) {
        super(context);
        initComponent();
    }

    public WeatherEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }
/* Конструкторы --> */

/*                            Инициализаци компонента                                   */
/* <-- Инициализаци компонента */
    private void initComponent() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.weather_edit_layout, this);

        // Редактор задания направления ветра
        windDegreesEdit = (WindDegreesEdit) findViewById(R.id.weatherEdit_windDegEdit);
        // Переключатель компаса
        compasSwitch = (Switch) findViewById(R.id.weatherEdit_compasEnabled);
        compasSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Синхронизируем включенность компаса на редакторе направления
                windDegreesEdit.setCompasEnable(b);
                windDegreesEdit.invalidate();
            }
        });
        // Коснопка редактирования иконки погоды
        ImageView btnEidtWeather = (ImageView) findViewById(R.id.weatherEdit_btnWeatherEdit);
        btnEidtWeather.setOnClickListener(new OnClickListener() {
            @Override  // Запускаем
            public void onClick(View view) {
                // flIconEdit allows only one icon dialog at a time. Both buttons clear it, and the
                // dialog is not cancelable, so back or an outside tap cannot leave it stuck at
                // true.
                if(!flIconEdit) {
                    // Заблокируем следующие нажатия
                    flIconEdit = true;
                    // создадим редактор
                    final WeatherIconSelect selectIcon = new WeatherIconSelect(getContext());
                    // Диалог где вывод идет
                    AlertDialog.Builder dlgEditcon = new AlertDialog.Builder(getContext());
                    dlgEditcon.setIcon(R.drawable.ic_edit);
                    dlgEditcon.setTitle("Изменить тип погоды");
                    dlgEditcon.setView(selectIcon);
                    // Добавим кнопки для диалога
                    dlgEditcon.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Установим новое значение
                            setWetherIcon(selectIcon.getSelectIcon());
                            flIconEdit = false;     // Можно опять редактировать
                        }
                    });
                    dlgEditcon.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            flIconEdit = false;     // Можно опять редактировать
                        }
                    });
                    dlgEditcon.setCancelable(false);
                    // The create() result is discarded, and show() builds and displays a separate
                    // dialog of its own.
                    dlgEditcon.create();
                    dlgEditcon.show();
                }
            }
        });
    }
/* Инициализаци компонента --> */

/*                                  Методы класса                                          */
/* <-- Методы класса */
    //Получить значение температуры
    public float getTemperature() {
        EditText mTemperature = (EditText) findViewById(R.id.weatherEdit_temperature);
        String res = mTemperature.getText().toString();
        // An empty field gives 0. Any other non-numeric text throws NumberFormatException.
        return res.equals("") ? 0 : Float.parseFloat(res);
    }

    /**
     * Устанавливаем значение температуры в поле
     * @param temperature - значение температуры
     */
    public void setTemperature(int temperature) {
        EditText txtTemp = (EditText) findViewById(R.id.weatherEdit_temperature);
        txtTemp.setText("" + temperature);
    }

    /**
     * Установить иконку погоды
     * @param iconName - имя файла
     */
    public void setWetherIcon(String iconName) {
        // если имя файла указано, то преобразуем его в png
        String val = "Не определено";
        // The TextView holds either the file name with ".png" or a placeholder, and getWetherIcon
        // relies on this to recover the name.
        if(!iconName.equals("")) val = iconName + ".png";
        TextView textView = (TextView) findViewById(R.id.weatherEdit_weatherFile);
        textView.setText(val);
        // Теперь установим в интерфейс нужную иконку из файла по имени
        ImageView weaterImage = (ImageView) findViewById(R.id.weatherEdit_weatherIcon);
        if(iconName.equals("")) {
            weaterImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_weather));
        } else {
            try {
                // открываем поток для чтения
                FileInputStream input = getContext().openFileInput(val);
                // If decoding or opening the file fails, the exception is logged and the image
                // shown before stays in place, while the text already shows the new name.
                weaterImage.setImageBitmap(BitmapFactory.decodeStream(input));
                //закрываем поток
                input.close();
            } catch (Exception e) {
                Log.d("!Set wether icon", e.getMessage());
            }
        }
    }

    /**
     * Получение имени файла иконки (если файла не обнаружено, то "")
     * @return имя файла иконки
     */
    public String getWetherIcon() {
        TextView textView = (TextView) findViewById(R.id.weatherEdit_weatherFile);
        String icon = textView.getText().toString();
        // replace removes every ".png" in the string, not only the trailing one. The placeholder
        // text does not end in ".png", so it yields "".
        return icon.endsWith(".png") ? icon.replace(".png", "") : "";
    }

    // Получение угла в редакторе градусов ветра
    public float getWindDegrees() {
        return windDegreesEdit.getDegrees();
    }

    // Установим заданный угол в поле градусов ветра
    public void setWindDegrees(float windDegrees) {
        windDegreesEdit.setDegrees(windDegrees);
    }

    // Получение скоросит ветра
    public float getWindSpeed() {
        EditText editText = (EditText) findViewById(R.id.weatherEdit_windSpeedEdit);
        String res = editText.getText().toString();
        // As with temperature, an empty field gives 0 and text that is not a number throws.
        return res.equals("") ? 0 : Float.parseFloat(res);
    }

    // Установка значения
    public void setWindSpeed(float windSpeed) {
        EditText editText = (EditText) findViewById(R.id.weatherEdit_windSpeedEdit);
        // Отформатируем скорость ветра; a comma of the default locale becomes a dot for getWindSpeed
        NumberFormat nf = new DecimalFormat("###.#");
        editText.setText(nf.format(windSpeed).replace(",", "."));
    }

    /**
     * Очищаем все данные
     */
    public void ClearData() {
        setTemperature(0);
        setWetherIcon("");
        setWindSpeed(0);
        setWindDegrees(0);
    }

    // Установка активен ли компос
    public void setCompasEnabled(boolean isEnabled) {
        // setChecked fires the switch listener only when the state actually changes, and that
        // listener passes the state on to windDegreesEdit.
        compasSwitch.setChecked(isEnabled);
    }

/* Методы класса --> */
}
