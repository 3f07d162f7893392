package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Android support library's Toolbar: the framework Toolbar under the support
 * name, so layouts can name it and AppCompatActivity.setSupportActionBar can take it.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
