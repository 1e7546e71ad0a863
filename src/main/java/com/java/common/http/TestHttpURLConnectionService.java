package com.java.common.http;

public class TestHttpURLConnectionService {

      public static void main(String[] args) {
            // Prints an ideographic space, then constructs an HttpURLConnectionService.
            char c = '\u3000';
            System.out.print(c);
            new HttpURLConnectionService();
            
            

      }

}
