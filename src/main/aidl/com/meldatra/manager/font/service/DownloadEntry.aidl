package com.meldatra.manager.font.service;

parcelable DownloadEntry;
