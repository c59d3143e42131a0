package com.renmeno.ebxml.utils;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

public class VectorMap
{
        protected Vector _vector = null;

        protected Comparator _comparator = null;

        public VectorMap()
        {
                super();
                _vector = new Vector();
        }

        public VectorMap(Comparator c)
        {
                this();
                _comparator = c;
        }

        public Comparator comparator()
        {
                return _comparator;
        }

        public int compare(Object o1, Object o2)
        {
                int cmp = 0;
                if (_comparator != null)
                {
                        cmp = _comparator.compare(o1, o2);
                } else
                {
                        cmp = ((java.lang.Comparable) o1).compareTo(o2);
                }
                return cmp;
        }
        //Add the new Object to the vector in its sorted order.
        public void addElement(Object newObject)
        {
                int index = binarySearch(newObject);
                if (index < 0)
                {
                        //Didn't find it but the returned value is - (index + 1) where it should be inserted
                        index = -(index + 1);
                }
                _vector.insertElementAt(newObject, index);
        }

        //Returns the sorted position at which the object would be inserted.
        public int insertFoundLocation(Object theObject)
        {
                int index = binarySearch(theObject);
                if (index < 0)
                {
                        //Didn't find it but the return value is -(index + 1) where it should be inserted
                        index = -(index + 1);
                }
                return index;
        }

        /**
         * Searches the sorted vector and returns the index of the first
         * element comparing equal to the object, or -(insertion point + 1).
         */
        public int binarySearch(Object theObject)
        {
                // Stopper to break loop.
                int counter = _vector.size();
                int low = 0, i, high = counter - 1;

                while (low <= high && counter-- > 0)
                {
                        int mid = (low + high) / 2;
                        int cmp = 0;
                        Object midVal = _vector.elementAt(mid);
                        if (_comparator == null)
                        {
                           cmp = ((java.lang.Comparable) midVal).compareTo((Comparable) theObject);
                        } else
                                cmp = _comparator.compare(midVal, theObject);

                        if (cmp < 0)
                                low = mid + 1;
                        else if (cmp > 0)
                                high = mid - 1;
                        else
                        {
                                for (i = (mid - 1); i >= 0; i--)
                                {
                                        if (_comparator == null)
                                        {
                                          cmp = ((java.lang.Comparable)_vector.elementAt(i)).compareTo((Comparable) theObject);
                                        } else
                                           cmp = _comparator.compare(_vector.elementAt(i), theObject);
                                        if (cmp != 0)
                                                break;
                                }
                                return i + 1; // key found
                        }
                }
                return -(low + 1); // key not found.
                // return a negative number, whose negation -1 means the 
                // low will be the index to insert the value into the sorted array.
        }
        public final boolean contains(Object elem)
        {
                boolean bResult = false;
                if (indexOf(elem) >= 0)
                        bResult = true;

                return bResult;
        }

        public final boolean removeElement(Object elem)
        {
                boolean bResult = false;
                int index = indexOf(elem);
                if (index >= 0)
                {
                        _vector.removeElementAt(index);
                        bResult = true;
                }

                return bResult;
        }

        public final void removeElementAt(int index)
        {
                _vector.removeElementAt(index);
        }

        public final void removeFirstElement()
        {
                if (_vector.size() > 0)
                        _vector.removeElementAt(0);
        }

        public final Object getFirstElement()
        {
                if (_vector.size() > 0)
                        return _vector.elementAt(0);

                return null;
        }

        public final int indexOf(Object elem)
        {
                int index = binarySearch(elem);
                boolean bFoundit = false;

                if (index >= 0)
                {
                        // In the loop .equals() is used instead of compare()
                        // to pick the exact object among those that compare equal.
                        do
                        {
                                if (_vector.elementAt(index).equals(elem))
                                        bFoundit = true;
                                else
                                        index++;

                        } while (!bFoundit && index < _vector.size() && compare(_vector.elementAt(index), elem) == 0);

                        if (!bFoundit)
                                index = -1;
                }

                return index;
        }

        public int size()
        {
                return _vector.size();
        }

        public final Object elementAt(int index)
        {
                return _vector.elementAt(index);
        }

        public final Vector getCopy()
        {
                return (Vector) _vector.clone();
        }

        public final Enumeration elements()
        {
                return _vector.elements();
        }

        public final void clear()
        {
                _vector.clear();
        }

        public final Enumeration cloneElements()
        {
                return getCopy().elements();
        }

        public String toString()
        {
                return _vector.toString();
        }
}
