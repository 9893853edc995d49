/*
 * Mutable pairs and triples; equality and hash track current values.
 */
package com.galsatec.common.objects

data class Tuple2<A, B>(var v1: A, var v2: B)

data class Tuple3<A, B, C>(var v1: A, var v2: B, var v3: C)
