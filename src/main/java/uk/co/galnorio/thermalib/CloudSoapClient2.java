/*
 * Sends SOAP requests over HTTPS and reads the answers as DOM elements. A CloudSoapRequest starts
 * its body with the connectionID from the shared cloud key and appends each parameter as a tag.
 * sendRequest2 posts the envelope through postRequest, which parses the reply with parseXml, then
 * narrows it to the single element named by the response name. getValue, getValues, getItemCount
 * and parseDeviceList read from that element. uploadMode decides whether bodies are logged, and
 * transport or parse failures surface as CloudException carrying the HTTP code, -1 or 0.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class CloudSoapClient2 extends CloudSoapClient {
    String logTag = "CloudSoapTemplate";

    /**
     * Posts with retry set, which only makes postRequest log the outgoing XML whatever uploadMode
     * is; returns null when the response cannot be parsed.
     */
    private Document toAsciiBytes(String out) throws CloudException {
        return postRequest(out, true);
    }

    @Override
    Object sendRequest2(SoapRequest request) throws CloudException {
        // getResult must yield the envelope String; any other type fails this cast.
        String out = (String)request.getResult();

        try {
            Document document = toAsciiBytes(out);

            // parseXml returns null on any parse error, which is reported here with code 0.
            if (document == null) {
                throw new CloudException(0, "Empty response from service");
            } else {
                Element soapResponse = document.getDocumentElement();
                // With no response name the whole envelope root is returned.
                if (request.getResponseName() != null) {
                    NodeList payloadNodes = soapResponse.getElementsByTagName(request.getResponseName());
                    // Zero or several matches are rejected; two matches, for example, report
                    // 2(<>1) after the method name.
                    if (payloadNodes.getLength() != 1) {
                        throw new CloudException(0, String.format("%s: %d(<>1) answers in service message", request.getMethodName(), payloadNodes.getLength()));
                    }

                    Node payloadNode = payloadNodes.item(0);
                    if (payloadNode instanceof Element) {
                        soapResponse = (Element)payloadNode;
                    }
                }

                return soapResponse;
            }
        } catch (CloudException e) {
            Log.e(this.logTag, String.format("CloudException: response %d", e.getCode()), e.getCause());
            throw e;
        }
    }

    @Override
    int getItemCount(Object result) {
        // Counts every child node, so text and whitespace nodes between elements are included.
        return ((Element)result).getChildNodes().getLength();
    }

    @Override
    List<String> getValues(Object result, String tag) {
        // Collects the text of every descendant with the tag in document order; a null result or
        // no match gives an empty list.
        List<String> values = new ArrayList();
        if (result != null) {
            Element element = (Element)result;
            NodeList elementsWithTag = element.getElementsByTagName(tag);
            if (elementsWithTag.getLength() > 0) {
                for(int i = 0; i < elementsWithTag.getLength(); ++i) {
                    Node node = elementsWithTag.item(i);
                    values.add(node.getTextContent());
                }
            }
        }

        return values;
    }

    @Override
    public String getValue(Object result, String tag) {
        if (result != null) {
            Element element = (Element)result;
            NodeList elementsWithTag = element.getElementsByTagName(tag);
            if (elementsWithTag.getLength() != 1) {
                throw new IllegalArgumentException(String.format("Tag '%s' is not found or is not unique", tag));
            }

            Node node = elementsWithTag.item(0);
            return node.getTextContent();
        } else {
            return "";
        }
    }

    @Override
    SoapRequest createRequest(String methodName, String responseName) {
        return new CloudSoapRequest(methodName, responseName);
    }

    @Override
    List<DeviceEntry> parseDeviceList(Object result) {
        List<DeviceEntry> serialNumbers = new ArrayList();
        DeviceEntry newElement;
        if (result != null) {
            NodeList serialNumberList = ((Element)result).getElementsByTagName("ConnectionsAvailableEx2");
            Log.v(this.logTag, "decodeDeviceList() device list : " + serialNumberList.getLength());

            if (serialNumberList.getLength() != 0) {
                for(int i = 0; i < serialNumberList.getLength(); ++i) {
                    Element deviceNode = (Element)serialNumberList.item(i);
                    try {
                        // Serialising only feeds the verbose log; a failure is printed and parsing
                        // continues.
                        Log.v(this.logTag, "decodeDeviceList() device list : " + this.serialize(deviceNode));
                    } catch (TransformerException e) {
                        e.printStackTrace();
                    }

                    String serialNumber = deviceNode.getElementsByTagName("SerialNumber").item(0).getTextContent();
                    String friendlyName = "";
                    if (deviceNode.getElementsByTagName("FriendlyName").getLength() != 0 && !deviceNode.getElementsByTagName("FriendlyName").item(0).getTextContent().equals("anyType{}")) {
                        friendlyName = deviceNode.getElementsByTagName("FriendlyName").item(0).getTextContent();
                    }

                    if (friendlyName.isEmpty()) {
                        String deviceType = deviceNode.getElementsByTagName("ProductName").item(0).getTextContent();
                        newElement = new DeviceEntry(serialNumber, serialNumber + " " + deviceType.split(" ")[0]);
                    } else {
                        newElement = new DeviceEntry(serialNumber, friendlyName);
                    }

                    serialNumbers.add(newElement);
                }
            }
        }

        return serialNumbers;
    }

    private String serialize(Element message) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource((Node)message);
        StreamResult result = new StreamResult(new StringWriter());
        transformer.transform(source, result);
        return result.getWriter().toString();
    }

    /**
     * Writes the XML as UTF-8 with a matching Content-Length, reads the reply and parses it. The
     * return value is computed before the finally block disconnects, so the document is complete
     * by then.
     */
    private Document postRequest(String xmlString, boolean retry) throws CloudException {
        int responseCode = -1;
        HttpsURLConnection conn = null;
        URL url = null;

        try {
            url = new URL("https://soap-gateway.example/externalapp.asmx");
            conn = (HttpsURLConnection)url.openConnection();
            byte[] bytes = xmlString.getBytes("UTF-8");
            Log.d(this.logTag, "sendRequest(String xmlString) bytes " + bytes.length);
            // Request bodies are logged in ALL mode or on every call from toAsciiBytes, which
            // passes retry as true.
            if (uploadMode == UploadMode.ALL || retry) {
                // The connection id acts as a credential; keep it out of the log.
                Log.d(this.logTag, "SEND XML: " + xmlString.replaceAll("<connectionID>[^<]*</connectionID>", "<connectionID>***</connectionID>"));
            }

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            conn.getOutputStream().write(bytes);
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            conn.connect();
            Log.d("sendRequest", "response code " + conn.getResponseCode());
            // HttpsURLConnection throws IOException here for error status codes, which lands in
            // the general catch below.
            InputStream responseStream = conn.getInputStream();
            // In ALL mode the body is read fully in 4096-byte chunks, logged as UTF-8 and replaced
            // by an in-memory stream so the parser still gets every byte.
            if (uploadMode == UploadMode.ALL) {
                int _len = 4096;
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(_len);
                byte[] permutatedBytes = new byte[_len];

                int count;
                while((count = responseStream.read(permutatedBytes)) != -1) {
                    bytearrayoutputstream.write(permutatedBytes, 0, count);
                }

                bytearrayoutputstream.flush();
                Log.d(this.logTag, "RECEIVE XML: " + new String(bytearrayoutputstream.toString(StandardCharsets.UTF_8.name())));
                responseStream.close();
                responseStream = new ByteArrayInputStream(bytearrayoutputstream.toByteArray());
            }

            return this.parseXml(responseStream);
        } catch (UnknownHostException e) {
            Log.e(this.logTag, "Unknown Host Exception: hostname=soap-gateway.example");
            // An unknown host is reported with code -1 before any response exists.
            throw new CloudException(-1, e);
        } catch (Exception e) {
            // The status is read back when possible; if that also fails the code stays -1.
            try {
                if (conn != null) {
                    responseCode = conn.getResponseCode();
                }
            } catch (IOException ignored) {
            }

            Log.e(this.logTag, "getInputStream threw: Response code " + responseCode, e);
            if (responseCode == 404) {
                Log.e(this.logTag, "NOT FOUND: " + (url != null ? url.toString() : "<not set>"));
            }

            e.printStackTrace();
            throw new CloudException(responseCode, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private Document parseXml(InputStream input) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // SOAP responses carry no DTD; refusing one keeps external entities out.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // When the parser does not recognise the feature, entity references are left
            // unexpanded instead.
            factory.setExpandEntityReferences(false);
        }

        try {
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            return documentBuilder.parse(new InputSource(input));
        } catch (Exception e) {
            // Any parse failure yields null, which sendRequest2 reports as an empty response.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Field initialisers run on construction, so CloudSoapClient.cloudKey and its cloudKeyId must
     * be set before createRequest is called, or this throws NullPointerException. connectionID is
     * always the first element of the body.
     */
    class CloudSoapRequest extends SoapRequest {
        private StringBuilder requestXml = new StringBuilder(this.wrapTag("connectionID", CloudSoapClient.cloudKey.cloudKeyId.toString()));

        CloudSoapRequest(String methodName, String responseName) {
            super(methodName, responseName);
        }

        private String wrapElement(String name, String value) {
            return String.format("<%s xmlns=\"http://protocols.example/Protocols/ProtocolTestSupport/V1\">%s</%s>", name, value, name);
        }

        private String wrapTag(String tag, String value) {
            // Values are inserted without escaping, so they must already be valid XML text.
            return String.format("<%s>%s</%s>", tag, value, tag);
        }

        @Override
        SoapRequest addParameter(String name, Object param) {
            this.requestXml.append(this.wrapTag(name, String.valueOf(param)));
            return this;
        }

        @Override
        Object getResult() {
             return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>", this.wrapElement(this.getMethodName(), this.requestXml.toString()));
        }
    }
}
