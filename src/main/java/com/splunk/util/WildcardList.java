/*
 * Matches field names against trimmed wildcard patterns, each compiled once in the constructor
 * into a regex that must match the whole name, with only '*' special. A lone "*" sets a flag that
 * short-circuits both matches and isPrefixMatch. isPrefixMatch also uses Matcher.hitEnd to accept
 * a parent name when some pattern could still match one of its dotted children.
 */
package com.splunk.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of field name patterns where '*' stands for any run of characters; "*" alone accepts
 * every name.
 */
public class WildcardList {

    private static final String FIELD_DELIMITER = ".";

    private final List<String> _wildcards;
    private final List<Pattern> _patterns = new ArrayList<Pattern>();
    private boolean _matchesAll = false;

    public WildcardList(List<String> wildcards) {
        _wildcards = new ArrayList<String>();
        for (String w : wildcards) {
            w = w.trim();
            _wildcards.add(w);
            if (w.equals("*")) {
                _matchesAll = true;
            }
            _patterns.add(toPattern(w));
        }
    }

    /**
     * Each literal run between stars is quoted and each star becomes ".*", e.g. "n*x" gives
     * \Qn\E.*\Qx\E. An empty wildcard gives an empty pattern that matches only the empty name.
     */
    private static Pattern toPattern(String wildcard) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int star;
        while ((star = wildcard.indexOf('*', start)) >= 0) {
            if (star > start) {
                sb.append(Pattern.quote(wildcard.substring(start, star)));
            }
            sb.append(".*");
            start = star + 1;
        }
        if (start < wildcard.length()) {
            sb.append(Pattern.quote(wildcard.substring(start)));
        }
        return Pattern.compile(sb.toString());
    }

    public boolean matchesAll() {
        return _matchesAll;
    }

    public boolean matches(String name) {
        if (_matchesAll) return true;
        for (Pattern p : _patterns) {
            if (p.matcher(name).matches()) return true;
        }
        return false;
    }

    /**
     * True when some pattern matches the given parent name itself or could match a nested name
     * below it, e.g. "a" for "a.b" or "a.*".
     */
    public boolean isPrefixMatch(String prefix) {
        if (_matchesAll) return true;
        // hitEnd on prefix + "." is true when the input ran out while the pattern still wanted
        // more. For example, "a.b" against "a." needs a "b", and "addr.c*" against "addr." needs a
        // "c", so a nested name could still match.
        String nested = prefix + FIELD_DELIMITER;
        for (Pattern p : _patterns) {
            if (p.matcher(prefix).matches()) return true;
            Matcher m = p.matcher(nested);
            if (m.matches() || m.hitEnd()) return true;
        }
        return false;
    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes this object's
     * list, though not its compiled patterns.
     */
    public List<String> getWildcardList() {
        return _wildcards;
    }

    @Override
    public String toString() {
        return _wildcards.toString();
    }
}
