/*
 * Multiplexes many typed logical channels over one UDP datagram socket. A background fiber decodes
 * each incoming datagram as a WireMessage and offers its payload to the queue registered under
 * that channel id. Datagrams that fail to decode, or that name no registered channel, are dropped.
 * Sending encodes each stream chunk as one List[A] wrapped in a WireMessage, one datagram per
 * chunk. Channels share a Ref map from id to queue, adding their entry on acquire and removing it
 * on release.
 */
package zalritra

import com.comcast.ip4s.{ IpAddress, SocketAddress }
import cats.effect.std.Queue
import cats.effect.kernel.{ Concurrent, Resource }
import fs2.{ Chunk, Stream }
import fs2.io.net.{ Datagram, DatagramSocket, DatagramSocketGroup }
import scodec.Codec
import scodec.bits.BitVector
import cats.effect.syntax.all.*
import cats.syntax.all.*

final case class DatagramChannelAddress[-A](
  socket: SocketAddress[IpAddress],
  channel: String,
)

trait DatagramRemoteChannel[F[_]] extends RemoteChannel[F] {
  type ChannelAddress[A] = DatagramChannelAddress[A]

  def address: F[SocketAddress[IpAddress]]
}

object DatagramRemoteChannel {
  def apply[F[_]: Concurrent](
    using sg: DatagramSocketGroup[F],
  ): Resource[F, DatagramRemoteChannel[F]] =
    // Opens a socket with no bind address or port, so the socket is released together with the
    // channel.
    sg.openDatagramSocket(None, None, Nil, None).flatMap(apply(_))

  def apply[F[_]](
    socket: DatagramSocket[F],
  )(
    using F: Concurrent[F],
  ): Resource[F, DatagramRemoteChannel[F]] =
    F.product(F.unique, F.unique).toResource.flatMap { (t1, t2) =>
      // seed the channel id generator from two unique tokens
      F.ref((t1.hashCode.toLong << 32) | t2.hashCode).toResource.flatMap { channelCounter =>
        F.ref(Map.empty[String, Queue[F, BitVector]]).toResource.flatMap { channels =>
          // Delivery concurrency is unbounded, so datagrams may reach their queues out of arrival
          // order.
          socket.reads.parEvalMapUnordered(Int.MaxValue) { case Datagram(_, bytes) =>
            summon[Codec[WireMessage]].decode(bytes.toBitVector).toOption.map(_.value)
              .fold(F.unit) { case WireMessage(to, data) =>
                channels.get.flatMap(_.get(to).fold(F.unit)(_.offer(data)))
              }
          }.compile.drain.background.map { _ =>
            // The reader fiber runs only while this Resource is held and is cancelled on release.
            new DatagramRemoteChannel[F] {
              def address = socket.localAddress

              def send[A: Codec](to: DatagramChannelAddress[A], a: A) =
                Stream.emit(a).through(sendAll(to)).compile.drain

              def sendAll[A: Codec](to: ChannelAddress[A]) =
                // A chunk of three values travels as one encoded three-element list, and the
                // receiver flattens it back into three elements.
                _.chunks.evalMap { as =>
                  F.fromTry(summon[Codec[List[A]]].encode(as.toList).toTry).flatMap { payload =>
                    F.fromTry(summon[Codec[WireMessage]].encode(WireMessage(to.channel, payload)).toTry)
                      .map { wire => Datagram(to.socket, Chunk.byteVector(wire.toByteVector)) }
                  }
                }.through(socket.writes)

              def mkChannel[A: Codec](id: String) =
                // Release removes the id from the shared map so it can be registered again.
                Resource.make(Queue.unbounded[F, BitVector].flatMap { queue =>
                  channels.modify { m =>
                    // A duplicate id fails acquisition and discards the new queue.
                    if m.contains(id) then
                      m -> Left(new RuntimeException(s"Channel id `${id}` is already in use"))
                    else
                      m.updated(id, queue) -> Right(())
                  }.rethrow.flatMap { _ =>
                    socket.localAddress.map(DatagramChannelAddress(_, id)).map { address =>
                      // A payload that fails to decode becomes an empty list, so it is skipped.
                      address -> Stream.fromQueueUnterminated(queue)
                        .map { b => summon[Codec[List[A]]].decode(b).toOption.fold(List.empty[A])(_.value) }
                        .flatMap(Stream.emits)
                    }
                  }
                })(t => channels.update(_.removed(t._1.channel)))

              def mkChannel[A: Codec] =
                // Each call draws a new Long from the shared counter and uses its hex form as the
                // id.
                channelCounter.modifyState(SplitMix64).toResource.flatMap { id  =>
                  mkChannel(java.lang.Long.toHexString(id))
                }
            }
          }
        }
      }
    }

  /**
   * Carries the target channel id and the already-encoded payload bits.
   */
  final private case class WireMessage(
    to: String,
    data: BitVector,
  ) derives Codec
}
