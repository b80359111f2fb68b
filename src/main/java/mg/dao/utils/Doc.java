package mg.dao.utils;

public class Doc {
    /**
     * Gives the word with its first letter upper-cased, as used in setter and getter names:
     * "title" gives "Title", "int" gives "Int".
     */
    public String majFormat(String mot) {
        // An empty word throws, because substring(0, 1) needs at least one character.
        return mot.substring(0, 1).toUpperCase() + mot.substring(1);
    }
}
