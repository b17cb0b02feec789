/*
 * Events of one consent UI run. UiReady carries the view to add, UiFinished asks for its removal
 * and Error reports a failure.
 */
package com.raltalor.purple.android.app.consent

import android.view.View

sealed class ConsentEvent {
    /** the consent UI is ready: show [view] */
    class UiReady(val view: View) : ConsentEvent()

    /** the consent UI is done: remove it */
    object UiFinished : ConsentEvent()

    /** consent is known (or can't be asked for now): the flow ends */
    object Done : ConsentEvent()

    class Error(val error: Throwable) : ConsentEvent()
}
