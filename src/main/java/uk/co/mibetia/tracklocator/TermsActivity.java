/*
 * Shows the static terms layout; it holds no state and does nothing beyond inflating that view.
 */
package uk.co.mibetia.tracklocator;

import android.app.Activity;
import android.os.Bundle;

public class TermsActivity extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_layout);

    }

}
