package com.splunk.util;

import java.util.Comparator;

/**
 * Base for comparators written as anonymous classes; subclasses supply compare.
 */
public abstract class AbstractComparator<T> implements Comparator<T> {
}
