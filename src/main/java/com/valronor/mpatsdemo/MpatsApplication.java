package com.valronor.mpatsdemo;

import com.unicom.shield.UnicomApplicationWrapper;

/**
 * Declares no members, so all application behaviour comes from the superclass.
 */
public class MpatsApplication extends UnicomApplicationWrapper {
}
