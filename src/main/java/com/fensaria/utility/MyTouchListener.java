/*
 * Gives a view input focus when it is pressed or released and does not already have it, returning
 * false so the view still handles the touch itself.
 */
package com.fensaria.utility;

import android.view.MotionEvent;
import android.view.View;

class MyTouchListener implements View.OnTouchListener
{
    @Override
    public boolean onTouch(final View view, final MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            // Moves and other actions fall through without touching focus.
            case MotionEvent.ACTION_UP:
                if (!view.hasFocus())
                {
                    view.requestFocus();
                }
                break;
        }

        return false;
    }

}
