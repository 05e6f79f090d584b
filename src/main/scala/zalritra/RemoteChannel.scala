/*
 * Abstract typed channels: mkChannel yields an address and the stream of values sent to it, while
 * send and sendAll deliver values of any Codec type.
 */
package zalritra

import cats.effect.kernel.Resource
import fs2.{ Pipe, Stream }
import scodec.Codec

trait RemoteChannel[F[_]] {
  type ChannelAddress[A]

  def send[A: Codec](to: ChannelAddress[A], a: A): F[Unit]

  def sendAll[A: Codec](to: ChannelAddress[A]): Pipe[F, A, Nothing]

  def mkChannel[A: Codec](id: String): Resource[F, (ChannelAddress[A], Stream[F, A])]

  def mkChannel[A: Codec]: Resource[F, (ChannelAddress[A], Stream[F, A])]
}
