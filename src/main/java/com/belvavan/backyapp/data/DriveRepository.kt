package com.belvavan.backyapp.data

import com.belvavan.backyapp.BuildConfig

private const val DEV_PREFIX = "dev_"
private const val BACKY_FOLDER_NAME = "Backy"
private const val BACKY_REQUESTS_FOLDER_NAME = "Backy_Requests"

/** Backy root folder name; dev builds use "dev_Backy". */
internal fun backyFolderName(): String = if (BuildConfig.IS_DEV) "${DEV_PREFIX}$BACKY_FOLDER_NAME" else BACKY_FOLDER_NAME

/** Backy_Requests folder name; dev builds use "dev_Backy_Requests". */
internal fun backyRequestsFolderName(): String = if (BuildConfig.IS_DEV) "${DEV_PREFIX}$BACKY_REQUESTS_FOLDER_NAME" else BACKY_REQUESTS_FOLDER_NAME
