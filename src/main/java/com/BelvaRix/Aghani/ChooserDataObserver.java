/*
 * Relays each change or invalidation it observes to chooserView.b through the matching notify
 * call, after the base handler has run.
 */
package com.BelvaRix.Aghani;

import android.database.DataSetObserver;

final class ChooserDataObserver extends DataSetObserver {

    final ActivityChooserView chooserView;


    ChooserDataObserver( final ActivityChooserView chooserView )
    {
        super();

        this.chooserView = chooserView;
    }


    @Override
    public final void onChanged()
    {
        super.onChanged();
        this.chooserView.b.notifyDataSetChanged();
    }

    @Override
    public final void onInvalidated()
    {
        super.onInvalidated();
        this.chooserView.b.notifyDataSetInvalidated();
    }
}
