/*
 * Callback that receives each batch of elements flushed by a buffer.
 */
package com.brisavio.collection;

import java.util.List;

public interface IBufferListener<E>
{
	 public  void processBuffered(List<E> buffer);
}
