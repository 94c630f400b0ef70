package ru.zenrevia.barometr;

/**
 * Ways a catch was taken, picked by index; the spinner fish_edit_view_cathingSelect lists the same
 * names in the same order (array catching_types).
 */
public class CatchingType {
    /**
     * Index 0 is the unknown entry, as in FishType.
     */
    private String[] values = {"Неизвестно", "Поплавочная удочка", "Спиннинг", "Донка", "Фидер", "Нахлыст",
            "Жерлица", "Мормышка", "Троллинг"};

    /**
     * Stored catch rows keep the index (fishing.cathing is INTEGER), so moving or inserting names
     * changes old records.
     */
    public String GetValue(int index)
    {
        // An out-of-range index yields an empty string instead of throwing.
        return (index < 0 || index >= values.length) ? "" : values[index];
    }
}
