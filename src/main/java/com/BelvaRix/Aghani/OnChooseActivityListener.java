package com.BelvaRix.Aghani;

/**
 * Listener told by {@link IntentActivityModel#chooseActivity(int)} of a choice. Returning true
 * takes the choice over: the model then starts nothing and keeps no record of it.
 */
interface OnChooseActivityListener
{
    boolean onChooseActivity();
}
