/*
 * An abstract ContentProvider base with a per-thread Boolean transaction flag field.
 */
package com.mivorio.dev241278.app329489;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
