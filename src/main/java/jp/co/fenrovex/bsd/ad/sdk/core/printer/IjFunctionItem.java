/*
 * Extends FunctionItem with an explanation icon and an executor that can also show an explanation.
 * The same executor goes to the superclass for execute and is kept here for showExplain, so both
 * actions reach one object.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;

import welraria.FunctionItem;

/**
 * Inkjet printer function item.
 */
public final class IjFunctionItem extends FunctionItem
{
	public interface IjExecutor extends Executor
	{
		void showExplain(Context context);
		@Override
		void execute(Context context);
	}

	private IjExecutor mIjExecutor;
	private int mIconExplain;

	public IjFunctionItem(int title, int icon, int iconExplain, boolean enable, IjExecutor ijExecutor)
	{
		super(title, icon, enable, ijExecutor);
		this.mIjExecutor = ijExecutor;
		this.mIconExplain = iconExplain;
	}

	public void showExplain(Context context)
	{
		// Throws NullPointerException if the item was built with a null executor.
		mIjExecutor.showExplain(context);
	}

	public int getExplainIcon()
	{
		return this.mIconExplain;
	}
}
