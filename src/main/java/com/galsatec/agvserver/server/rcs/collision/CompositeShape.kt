/*
 * Groups several shapes into one that intersects, covers or contains whatever any child does, with
 * an area equal to the sum of the children's areas. Once its validity check fails, the shape is
 * permanently emptied.
 */
package com.galsatec.agvserver.server.rcs.collision

data class CompositeShape(
    var children:List<IShape> = emptyList(),
    var fnvalidate :() -> Boolean = fnTRUE
) : IShape {
    override fun intersects(other: IShape): Boolean {
        return when(other){
            is CompositeShape -> {
                // Two composites intersect when any pair of children, one from each, intersects.
                children.any { shape -> other.children.any { shape.intersects(it) } }
            }
            else -> children.any { it.intersects(other)}
        }
    }

    override fun covers(other: IShape): Boolean {
        return when(other){
            is CompositeShape -> {
                // Each child of the other must be covered by a single child of this one; an empty
                // other is covered.
                other.children.all{ otherchild ->
                    children.any{thischild ->
                        thischild.covers(otherchild)
                    }
                }
            }
            else -> children.any { it.covers(other)}
        }
    }

    override fun contains(x: Double, y: Double): Boolean {
        return children.any { it.contains(x,y)}
    }

    override fun toString(): String {
        return "CompositeShape(children=${children})"
    }

    override fun area(): Double {
        return children.sumOf { it.area() }
    }

    override fun validate(): Boolean {
        if (children.isEmpty()){
            return false
        }
        if (fnvalidate()){
            return true
        }
        // Failure is made sticky: the check is replaced and the children cleared, so later calls
        // stop at the empty test.
        fnvalidate = fnFALSE
        children = emptyList()
        return false
    }
    companion object{
        val fnTRUE = {true}
        val fnFALSE = {false}
    }
}
