/*
 * An empty FileProvider subclass; all behavior comes from FileProvider.
 */
package com.obraren.dzcf;

import androidx.core.content.FileProvider;

public class FileDownloadProvider extends FileProvider {
}
