package com.pridarix;

/**
 * <pre>
 * 描述： 所有tab页面Fragment的父类
 * </pre>
 */
public abstract class BaseTabFragment extends BaseFragment {


}
