// Stand-in for the Marmalade loader's API, the engine host that no registry serves: the running
// activity, and a trace that prints to standard output.
package com.ideaworks3d.marmalade;

public class LoaderAPI
{
    public static LoaderActivity getActivity()
    {
        return LoaderActivity.m_Activity;
    }

    public static void trace(String message)
    {
        System.out.println(message);
    }
}
