package zalritra

import cats.data.State

// One step of the SplitMix64 generator: advances the state and yields it, mixed.
val SplitMix64: State[Long, Long] = State { s =>
  val next = s + 0x9E3779B97F4A7C15L
  val z1 = (next ^ (next >>> 30)) * 0xBF58476D1CE4E5B9L
  val z2 = (z1 ^ (z1 >>> 27)) * 0x94D049BB133111EBL
  next -> (z2 ^ (z2 >>> 31))
}
