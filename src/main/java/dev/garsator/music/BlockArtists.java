/*
 * Holds a fixed list of artist-name fragments, filled once by the static initializer. isBlock
 * reports whether an artist string contains any of them, ignoring case.
 */
package dev.garsator.music;

import java.util.ArrayList;

public class BlockArtists {

    /**
     * Entries are fragments, not whole names, so a short entry such as "Слава" matches any artist
     * string that contains it anywhere. The list is not changed after class loading.
     */
    private static final ArrayList<String> DATA = new ArrayList<>();

    static {

        DATA.add("нюша");
        DATA.add("Билан");
        DATA.add("Польна");
        DATA.add("Дорн");
        DATA.add("IOWA");
        DATA.add("Бьянка");
        DATA.add("MONATIK");
        DATA.add("Борзов");
        DATA.add("Ашихмин");
        DATA.add("Кравц");
        DATA.add("Абрамейцев");
        DATA.add("Лигалайз");
        DATA.add("Holiday");
        DATA.add("Джокер");
        DATA.add("Swanky");
        DATA.add("Tunes");
        DATA.add("Соколовский");
        DATA.add("Burns");
        DATA.add("Зара");
        DATA.add("Чумаков");
        DATA.add("Клявер");
        DATA.add("Пьеха");
        DATA.add("Тишман");
        DATA.add("Слава");
        DATA.add("Грим");
        DATA.add("Братья");
        DATA.add("Потап");
        DATA.add("Потап и Настя");
        DATA.add("Franky");
        DATA.add("Dato");
        DATA.add("Multiverse");
        DATA.add("Fidel");
        DATA.add("Wicked");
        DATA.add("Коган");
        DATA.add("Подольская");
        DATA.add("Пресняков");
        DATA.add("Инна Маликова");
        DATA.add("Новые Самоцветы");
        DATA.add("Орбакайте");
        DATA.add("Киркоров");
        DATA.add("Филипп");
        DATA.add("Варвара");
        DATA.add("Майданов");
        DATA.add("Чичерина");
        DATA.add("Галлюцинации");
        DATA.add("Смысловые");
        DATA.add("Кузьмин");
        DATA.add("Сансара");
        DATA.add("Петкун");
        DATA.add("Трубецкой");
        DATA.add("Ляпис");
        DATA.add("Vavan");
        DATA.add("Селиванов");
        DATA.add("Antigo");
        DATA.add("Бутусов");
    }


    // Case-insensitive substring match against the list.
    public static boolean isBlock(String artist) {

        // The artist is lowercased again on every pass, using the default locale. A null artist
        // throws NullPointerException on the first pass, because the list is never empty. Example:
        // "Потап и Настя feat. X" already matches at "Потап", before the longer entry "Потап и
        // Настя" is reached.
        for (String name : DATA) {
            if (artist.toLowerCase().contains(name.toLowerCase())) {

                return true;
            }
        }

        // Reached only when no fragment is contained in the artist, for example an empty artist
        // string.
        return false;
    }
}
