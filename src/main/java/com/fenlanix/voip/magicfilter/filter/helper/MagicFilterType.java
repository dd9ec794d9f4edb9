package com.fenlanix.voip.magicfilter.filter.helper;

/**
 * The colour filters the encoder can apply on top of the beauty pass.
 */
public enum MagicFilterType {
    NONE
}
