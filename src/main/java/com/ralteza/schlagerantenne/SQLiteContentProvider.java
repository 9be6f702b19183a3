/*
 * Abstract ContentProvider base that keeps a per-thread Boolean, inTransaction, in a ThreadLocal.
 */
package com.ralteza.schlagerantenne;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal <Boolean> inTransaction = new ThreadLocal <Boolean>();

}
