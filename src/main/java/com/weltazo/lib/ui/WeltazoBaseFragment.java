package com.weltazo.lib.ui;

/**
 * Just a without listener version of {@link WeltazoFragment}
 */
public class WeltazoBaseFragment extends WeltazoFragment<Void> {

}
