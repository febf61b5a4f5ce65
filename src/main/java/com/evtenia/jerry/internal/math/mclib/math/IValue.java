/*
 * A one-method contract for anything that yields a double on demand.
 */
package com.evtenia.jerry.internal.math.mclib.math;

/**
 * Value interface.
 */
public interface IValue
{
    double get();
}
