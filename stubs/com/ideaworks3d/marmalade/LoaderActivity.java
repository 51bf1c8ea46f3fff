// Stand-in for the Marmalade loader's activity, the engine host that no registry serves. It only
// keeps the running instance, as the host does, so that the extension's code can reach it.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }

    @Override
    protected void onDestroy()
    {
        if (m_Activity == this)
        {
            m_Activity = null;
        }
        super.onDestroy();
    }
}
