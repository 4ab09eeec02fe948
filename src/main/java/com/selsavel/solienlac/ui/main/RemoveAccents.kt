package com.selsavel.solienlac.ui.main

import java.text.Normalizer

// Strips Vietnamese diacritics, so "Nguyễn Đức" becomes "Nguyen Duc".
fun removeAccents(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .replace('đ', 'd')
        .replace('Đ', 'D')
