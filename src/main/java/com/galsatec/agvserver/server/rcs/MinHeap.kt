/*
 * Keeps elements in a binary min-heap stored in a list with 1-based indexing, so the smallest
 * element sits at index FRONT. insert places the new element after the last one and sifts it up by
 * swapping with parents, while remove takes the root, moves the last element into its place and
 * sifts it down through minHeapify.
 */
package com.galsatec.agvserver.server.rcs

class MinHeap<T : Comparable<T>> {
  var heapArray: MutableList<T> = mutableListOf()
  var size: Int = 0

  /**
   * With the root at 1, node 5 has parent 2, and node 2 has children 4 and 5.
   */
  private fun parent(position: Int): Int = position / 2
  private fun leftChild(position: Int): Int = (position * 2)
  private fun rightChild(position: Int): Int = ((position * 2) + 1)
  private fun isLeaf(position: Int): Boolean =
    position > (size / 2)

  private fun swap(pos1: Int, pos2: Int) {
    val temp: T = heapArray[pos1]
    heapArray[pos1] = heapArray[pos2]
    heapArray[pos2] = temp
  }

  private fun minHeapify(pos: Int) {
    // If the node is a non-leaf node and greater
    // than any of its children
    if (!isLeaf(pos)) {
      if (heapArray[pos] > heapArray[leftChild(pos)] ||
        (rightChild(pos) <= size && heapArray[pos] > heapArray[rightChild(pos)])
      ) {
        // Swap with the left child and heapify
        // the left child
        if (rightChild(pos) > size || heapArray[leftChild(pos)] < heapArray[rightChild(pos)]) {
          swap(pos, leftChild(pos))
          minHeapify(leftChild(pos))
        } else {
          swap(pos, rightChild(pos))
          minHeapify((rightChild(pos)))
        }
      }
    }
  }

  fun insert(element: T) {
    size++
    while (heapArray.size <= size) heapArray.add(element)
    heapArray[size] = element
    var current: Int = size
    while (current > FRONT && heapArray[current] < heapArray[parent(current)]) {
      swap(current, parent(current))
      current = parent(current)
    }
  }

  fun remove(): T {
    val poped = heapArray[FRONT]
    // The list is not shrunk, so entries past size stay in place.
    heapArray[FRONT] = heapArray[size--]
    minHeapify(FRONT)
    return poped
  }

  fun print() {
    for (i in 1..size / 2) {
      print(
        " PARENT: " + heapArray[i] +
      ", LEFT CHILD : " + heapArray[2 * i] +
      ", RIGHT CHILD :" + heapArray[2 * i + 1]
      )
      println()
    }
  }

  companion object {
    const val FRONT = 1
  }
}
