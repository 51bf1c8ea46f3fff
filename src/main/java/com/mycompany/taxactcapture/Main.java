/*
 * Declares the app's activity, inheriting all behaviour from LoaderActivity unchanged.
 */
package com.mycompany.taxactcapture;

import com.ideaworks3d.marmalade.LoaderActivity;

public class Main extends LoaderActivity
{
}
