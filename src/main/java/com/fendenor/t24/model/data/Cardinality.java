package com.fendenor.t24.model.data;

/**
 * Cardinality definitions
 *
 **/
public enum Cardinality
{
    /**
     * Defines the cardinality of the field to be a single value, i.e.
     * {@code maxiumOccurence = '1'}
     */
    SINGLE,
    /**
     * Defines the cardinality of the field to be multivalued, i.e.
     * {@code maximumOccurence = 'n'} or {@code 'someintegerValue'} of &gt; 1
     */
    MULTIPLE
}
