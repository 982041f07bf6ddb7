package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in of the host platform (kd.bos):  a list of data objects, such as the rows of an entry. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
