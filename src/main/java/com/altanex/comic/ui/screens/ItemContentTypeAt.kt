package com.altanex.comic.ui.screens
