package com.zalbebex.taxlog.ui.main

import androidx.fragment.app.Fragment

// STUB: the sources-tab helper replaces this file.
class IncomeSourcesFragment : Fragment()
