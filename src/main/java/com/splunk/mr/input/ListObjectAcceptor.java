/*
 * Accepts each object by adding it to a list supplied by the caller and returns that list's add
 * result.
 */
package com.splunk.mr.input;

import java.util.List;

public class ListObjectAcceptor<E> implements ObjectAcceptor<E>
{
	protected List<E> _list = null;
	public ListObjectAcceptor (List<E> list)
	{
		_list = list;
	}
	
	public List<E> getObjectList ()
	{
		return _list;
	}
	
    public <T extends E> boolean accept(T obj)
    {
    	return _list.add(obj);
    }
}
