package com.raltalor.purple.android.app.consent

/** a vendor's consent: [purposes] maps purpose id to granted */
data class ConsentInfo(val vendorId: String, val granted: Boolean, val purposes: Map<String, Boolean>)
