/*
 * Exercises DatagramRemoteChannel over real UDP sockets, mostly with two endpoints where b opens a
 * channel and a sends to its address. Cases cover addresses on a caller's socket, single and
 * chunked sends, generated ids, id reuse after release, and malformed datagrams.
 */
package zalritra

import cats.effect.IO
import cats.syntax.all.*
import fs2.{ Chunk, Stream }
import fs2.io.net.{ Datagram, DatagramSocketGroup, Network }
import munit.CatsEffectSuite

class DatagramRemoteChannelTest extends CatsEffectSuite {
  given DatagramSocketGroup[IO] = Network[IO]

  /**
   * A Resource description, so each test that uses it acquires two new endpoints and closes them
   * afterwards.
   */
  val endpoints = (DatagramRemoteChannel[IO], DatagramRemoteChannel[IO]).tupled

  test("an endpoint on an own socket gives channels under a chosen id at the socket's address") {
    Network[IO].openDatagramSocket().flatMap { socket =>
      DatagramRemoteChannel(socket).flatMap(_.mkChannel[Int]("numbers")).evalMap { (to, _) =>
        socket.localAddress.map(local => assertEquals(to, DatagramChannelAddress[Int](local, "numbers")))
      }
    }.use_
  }

  test("send delivers one value to a channel on another endpoint") {
    endpoints.use { (a, b) =>
      b.mkChannel[Int]("numbers").use { (to, values) =>
        a.send(to, 42) >> values.head.compile.lastOrError.assertEquals(42)
      }
    }
  }

  // The two segments form two chunks, hence two datagrams; comparing as a set allows either
  // arrival order, which UDP does not guarantee.
  test("sendAll sends each chunk as one datagram and all its values arrive") {
    endpoints.use { (a, b) =>
      b.mkChannel[Int]("numbers").use { (to, values) =>
        (Stream(1, 2, 3) ++ Stream(4, 5)).through(a.sendAll(to)).compile.drain >>
          values.chunks.take(2).map(_.toList).compile.toList.map(_.toSet)
            .assertEquals(Set(List(1, 2, 3), List(4, 5)))
      }
    }
  }

  test("channels made without an id get distinct hex ids and each receives its own values") {
    endpoints.use { (a, b) =>
      (b.mkChannel[String], b.mkChannel[String]).tupled.use { case ((to1, in1), (to2, in2)) =>
        // Generated ids are checked only for being distinct and lowercase hex.
        assertNotEquals(to1.channel, to2.channel)
        assert(List(to1, to2).forall(_.channel.matches("[0-9a-f]+")))
        a.send(to1, "one") >> a.send(to2, "two") >>
          (in1.head ++ in2.head).compile.toList.assertEquals(List("one", "two"))
      }
    }
  }

  test("an id in use fails a second mkChannel and keeps the first; a released id is free again") {
    endpoints.use { (a, b) =>
      b.mkChannel[Int]("numbers").use { (to, values) =>
        // The first channel is still open here, so this must fail; the send that follows shows the
        // first channel still receives.
        b.mkChannel[Int]("numbers").use_.intercept[RuntimeException]
          .map(e => assertEquals(e.getMessage, "Channel id `numbers` is already in use")) >>
          a.send(to, 1) >> values.head.compile.lastOrError.assertEquals(1)
      } >> b.mkChannel[Int]("numbers").use { (to, values) =>
        a.send(to, 2) >> values.head.compile.lastOrError.assertEquals(2)
      }
    }
  }

  test("a datagram that is not a wire message is dropped and later values still arrive") {
    (endpoints, Network[IO].openDatagramSocket()).tupled.use { case ((a, b), raw) =>
      b.mkChannel[Int]("numbers").use { (to, values) =>
        // A one-byte datagram goes straight to the channel's socket; each later value is then sent
        // and awaited in turn, so receiving must still work.
        raw.write(Datagram(to.socket, Chunk(1.toByte))) >>
          List(7, 8).traverse_(n => a.send(to, n) >> values.head.compile.lastOrError.assertEquals(n))
      }
    }
  }
}
