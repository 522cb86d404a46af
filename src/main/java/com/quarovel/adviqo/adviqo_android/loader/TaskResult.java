/*
 * Empty class with no fields or methods.
 */
package com.quarovel.adviqo.adviqo_android.loader;

public class TaskResult {}
