/*
 * Shows a share button whose click opens a modal popup list of the model's activities. Picking a
 * row closes the popup and starts the intent that the model returns for that position. The adapter
 * b reads the model on every call, so the rows follow the model as it changes. The popup is built
 * once in f and then reused. The model observer is registered only while the view is attached. A
 * layout listener is added each time the list is shown and removed when it is dismissed, and a,
 * when set, is told of both.
 */
package com.BelvaRix.Aghani;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionProvider;

/**
 * Action view of the share item: a button that opens the list of the activities of an
 * {@link IntentActivityModel}, ranked by its history. Choosing one starts it.
 */
final class ActivityChooserView
    extends ImageView
    implements View.OnClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener
{
    /** The provider told when the list is shown and hidden */
    ActionProvider a;

    /** The list's adapter over the model's activities */
    final BaseAdapter b = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            // The count comes from the model on each call, so notifyDataSetChanged picks up added
            // or removed activities.
            return model.getActivityCount();
        }

        @Override
        public Object getItem( int position )
        {
            return model.getActivity( position );
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View itemView = convertView;
            // A recycled row is rebound in place; only a null convertView inflates a new one,
            // unattached because attachToRoot is false.
            if ( itemView == null )
            {
                itemView = LayoutInflater.from( getContext() )
                    .inflate( R.layout.abs__activity_chooser_view_list_item, parent, false );
            }
            // The icon and label are loaded from the PackageManager on every bind, including the
            // measuring passes.
            PackageManager packageManager = getContext().getPackageManager();
            ResolveInfo activity = model.getActivity( position );
            ( (ImageView) itemView.findViewById( R.id.abs__icon ) )
                .setImageDrawable( activity.loadIcon( packageManager ) );
            ( (TextView) itemView.findViewById( R.id.abs__title ) )
                .setText( activity.loadLabel( packageManager ) );
            return itemView;
        }
    };

    private final IntentActivityModel model;

    private final ChooserDataObserver modelObserver = new ChooserDataObserver( this );

    private final ChooserLayoutListener layoutListener = new ChooserLayoutListener( this );

    private IcsListPopupWindow popup;


    ActivityChooserView( Context context, IntentActivityModel model )
    {
        super( context );
        this.model = model;
        // One TypedValue serves both lookups; with resolveRefs true, its resourceId holds the
        // drawable to use.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute( R.attr.actionModeShareDrawable, value, true );
        setImageResource( value.resourceId );
        context.getTheme().resolveAttribute( R.attr.actionBarItemBackground, value, true );
        setBackgroundResource( value.resourceId );
        setOnClickListener( this );
    }


    /**
     * @return True while the list is shown.
     */
    final boolean c()
    {
        return f().isShowing();
    }


    /**
     * @return The popup of the list, made on first use.
     */
    final IcsListPopupWindow f()
    {
        // Adapter, anchor and listeners are set once, when the popup is first made, and keep for
        // every later show.
        if ( popup == null )
        {
            popup = new IcsListPopupWindow( getContext() );
            popup.setAdapter( b );
            popup.setAnchorView( this );
            popup.setModal( true );
            popup.setOnItemClickListener( this );
            popup.setOnDismissListener( this );
        }
        return popup;
    }


    @Override
    public void onClick( View view )
    {
        // A click while the list is already showing does nothing.
        if ( !c() )
        {
            // The width is set before show, so the popup is as wide as its widest row.
            f().setContentWidth( measureContentWidth() );
            f().show();
            // Added once per show; onDismiss removes it, so each show pairs with one removal.
            getViewTreeObserver().addOnGlobalLayoutListener( layoutListener );
            if ( a != null )
            {
                a.subUiVisibilityChanged( true );
            }
        }
    }


    @Override
    public void onItemClick( AdapterView parent, View view, int position, long id )
    {
        // The popup is dismissed first, so the provider hears false before the chosen activity
        // starts.
        f().dismiss();
        Intent launchIntent = model.chooseActivity( position );
        // A null intent from the model starts nothing.
        if ( launchIntent != null )
        {
            getContext().startActivity( launchIntent );
        }
    }


    @Override
    public void onDismiss()
    {
        getViewTreeObserver().removeGlobalOnLayoutListener( layoutListener );
        if ( a != null )
        {
            a.subUiVisibilityChanged( false );
        }
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        model.registerObserver( modelObserver );
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        model.unregisterObserver( modelObserver );
        // c() goes through f(), so this builds the popup if it does not exist yet. An open list is
        // closed on detach, which also runs onDismiss.
        if ( c() )
        {
            f().dismiss();
        }
    }


    /**
     * @return The width of the widest item of the list.
     */
    private int measureContentWidth()
    {
        // UNSPECIFIED lets each row take its natural width. For example, rows of 120, 180 and 150
        // px give 180.
        final int measureSpec = MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED );
        int contentWidth = 0;
        View itemView = null;
        final int count = b.getCount();
        for ( int ii = 0; ii < count; ii++ )
        {
            // One row view is recycled through the loop, and the parent is null because the rows
            // are only measured.
            itemView = b.getView( ii, itemView, null );
            itemView.measure( measureSpec, measureSpec );
            contentWidth = Math.max( contentWidth, itemView.getMeasuredWidth() );
        }
        return contentWidth;
    }
}
