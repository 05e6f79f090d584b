package zalritra

import cats.effect.IO
import cats.effect.unsafe.implicits.global
import cats.syntax.all.*
import fs2.Stream
import fs2.io.net.{ DatagramSocketGroup, Network }

// Sends its arguments from one endpoint to a String channel on another and prints what arrives.
@main def Example(words: String*): Unit =
  given DatagramSocketGroup[IO] = Network[IO]
  (DatagramRemoteChannel[IO], DatagramRemoteChannel[IO]).tupled.use { (receiver, sender) =>
    receiver.mkChannel[String].use { (to, received) =>
      Stream.emits(words).through(sender.sendAll(to)).compile.drain >>
        received.take(words.size.toLong).foreach(IO.println).compile.drain
    }
  }.unsafeRunSync()
