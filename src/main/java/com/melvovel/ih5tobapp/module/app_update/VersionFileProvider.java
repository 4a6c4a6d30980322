/*
 * Empty FileProvider subclass; all of its behavior comes from FileProvider.
 */
package com.melvovel.ih5tobapp.module.app_update;

import android.support.v4.content.FileProvider;

public class VersionFileProvider extends FileProvider {
}
