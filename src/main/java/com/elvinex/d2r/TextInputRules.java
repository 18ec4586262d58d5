package com.elvinex.d2r;

/**
 * Pure rules for the host's text dialog: what a field may hold, and why a name is refused.
 */
final class TextInputRules {

    static final int NAME_OK = 0;
    static final int NAME_TOO_SHORT = 1;
    static final int NAME_EDGE = 2;

    private TextInputRules() { }

    /**
     * The text the field may hold. Idempotent: the dialog applies it again until the field no
     * longer changes. qtyMax >= 0 makes a quantity (digits, no leading zeros, at most qtyMax);
     * a name keeps letters and the first '-' or '_'; other text loses control characters and
     * line breaks. maxLen > 0 keeps at most that many code points.
     */
    static String normalize(String text, int maxLen, boolean isName, int qtyMax) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        boolean separator = false;
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (qtyMax >= 0) {
                // Leading zeros are dropped as they come; a lone zero is put back below.
                if (c >= '0' && c <= '9' && (c != '0' || out.length() > 0)) out.append((char) c);
            } else if (isName) {
                // Character names take Latin letters only, with one separator.
                boolean letter = c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
                boolean sep = c == '-' || c == '_';
                if (letter || sep && !separator) out.appendCodePoint(c);
                separator |= sep;
            } else {
                int type = Character.getType(c);
                if (type != Character.CONTROL && type != Character.LINE_SEPARATOR
                        && type != Character.PARAGRAPH_SEPARATOR && type != Character.SURROGATE)
                    out.appendCodePoint(c);
            }
        }
        if (qtyMax >= 0 && out.length() == 0 && text.indexOf('0') >= 0) out.append('0');
        String s = out.toString();
        if (maxLen > 0 && s.codePointCount(0, s.length()) > maxLen)
            s = s.substring(0, s.offsetByCodePoints(0, maxLen));
        // Compared by length first, so a long digit run cannot overflow.
        if (qtyMax >= 0 && !s.isEmpty()) {
            String cap = String.valueOf(qtyMax);
            if (s.length() > cap.length() || s.length() == cap.length() && s.compareTo(cap) > 0)
                s = cap;
        }
        return s;
    }

    /** 0 fine (a blank name becomes random), 1 a single letter, 2 a separator at either edge. */
    static int nameError(String name) {
        if (name.isEmpty()) return NAME_OK;
        if (name.codePointCount(0, name.length()) < 2) return NAME_TOO_SHORT;
        char first = name.charAt(0), last = name.charAt(name.length() - 1);
        if (first == '-' || first == '_' || last == '-' || last == '_') return NAME_EDGE;
        return NAME_OK;
    }
}
