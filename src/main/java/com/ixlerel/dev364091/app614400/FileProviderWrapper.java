/*
 * Subclasses FileProvider unchanged, so all of its behavior comes from FileProvider under this
 * class's own name.
 */
package com.ixlerel.dev364091.app614400;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
