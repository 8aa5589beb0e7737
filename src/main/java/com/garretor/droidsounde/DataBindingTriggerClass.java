/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.garretor.droidsounde;

public class DataBindingTriggerClass{
}
