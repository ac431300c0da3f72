public final class Strings
{
    // In flag order: 0 is the centre flag, then top left, top right, bottom left, bottom right.
    public static final String[] languageNames = { "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol" };
    /**
     * Same order as languageNames; one menu index picks both.
     */
    public static final String[] languageCodes = { "en", "fr", "de", "it", "es" };
    
    // Italian and Spanish ship as UTF-16LE text files, the others as binary tables.
    public static final boolean usesTextFile(final String code) {
        return "it".equals(code) || "es".equals(code);
    }
}
