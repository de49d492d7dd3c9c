// Stands in for the code that the Thrift compiler generates from: service Echo { string echo(1: string message) }
package co.weltavia.nifty;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;

/**
 * Groups the service interface, a client and a server processor for one operation that sends a
 * string and returns it unchanged.
 */
public final class Echo {

    public interface Iface {
        String echo(String message) throws TException;
    }

    public static final class Client extends TServiceClient implements Iface {

        public Client(TProtocol protocol) {
            super(protocol);
        }

        public Client(TProtocol inputProtocol, TProtocol outputProtocol) {
            super(inputProtocol, outputProtocol);
        }

        @Override
        public String echo(String message) throws TException {
            // Each call gets a new sequence number, which Processor copies into its reply.
            oprot_.writeMessageBegin(new TMessage("echo", TMessageType.CALL, ++seqid_));
            // The message is written as a bare string, not wrapped in an argument struct, so only
            // Processor, which reads the same layout, can answer it.
            oprot_.writeString(message);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();
            return recv_echo();
        }

        // Nifty takes a call whose client class has no recv_ method for a oneway call
        public String recv_echo() throws TException {
            // The reply header is read but its type, name and sequence number are not checked.
            iprot_.readMessageBegin();
            final String reply = iprot_.readString();
            iprot_.readMessageEnd();
            return reply;
        }
    }

    public static final class Processor implements TProcessor {

        @Override
        public boolean process(TProtocol in, TProtocol out) throws TException {
            // Reads exactly one call in the layout Echo.Client writes.
            final TMessage call = in.readMessageBegin();
            final String message = in.readString();
            in.readMessageEnd();
            // The reply reuses the call's name and sequence number.
            out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            out.writeString(message);
            out.writeMessageEnd();
            // Flushing sends the reply before process returns.
            out.getTransport().flush();
            return true;
        }
    }
}
