/*
 * Exposes Zaltenia events to Groovy scripts by turning names into Event closures that forward
 * every invocation to zaltenia.event along with a resolved PathContext. Property access,
 * subscripts and the call, doCall and invokeMethod forms on a Zaltenia all resolve the name
 * against /WEB-INF/Events through createEvent. The name "events" instead yields an
 * EventDispatcher, which resolves names against its own stored directory. Events keep only the
 * Zaltenia and the path, so each lookup builds a fresh Event and path resolution happens at lookup
 * time, before any event runs.
 */
package org.zaltenia.ext.groovy;

import groovy.lang.Closure;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zaltenia.PathContext;
import org.zaltenia.Zaltenia;

/**
 * Groovy category whose static methods take the receiver as their first parameter, so inside a use
 * block scripts can reach events under /WEB-INF/Events as properties or calls on a Zaltenia.
 */
public class ZalteniaGroovyCategory {
   /**
    * Resolves the name with the two-argument resolvePath, so an IOException from resolution
    * surfaces here, before any Event exists.
    */
   private static final Event createEvent(Zaltenia zaltenia, String name)
      throws IOException {

      PathContext pc = zaltenia.resolvePath("/WEB-INF/Events", name);
      return new Event(zaltenia, pc);
   }

   public static Object get(Zaltenia zaltenia, String name)
      throws IOException {

      // This check comes before resolution, so an event literally named "events" cannot be reached
      // by property access on a Zaltenia. It is still reachable through call, doCall, invokeMethod
      // or a dispatcher subscript.
      if ("events".equals(name)) {
         return new EventDispatcher(zaltenia, "/WEB-INF/Events");
      } else {
         return createEvent(zaltenia, name);
      }
   }

   /**
    * Handles chained access such as zaltenia.events.foo, resolving foo against the dispatcher's
    * directory rather than the fixed /WEB-INF/Events path.
    */
   public static Object get(EventDispatcher dispatcher, String name)
      throws IOException {

      return dispatcher.createEvent(name);
   }

   /**
    * Wraps an already resolved PathContext as it is, without resolving it against the dispatcher's
    * directory.
    */
   public Object get(EventDispatcher dispatcher, PathContext pc) {
      return dispatcher.createEvent(pc);
   }

   /**
    * Subscript access such as zaltenia['name'] behaves the same as property access, including
    * the "events" special case.
    */
   public static Object getAt(Zaltenia zaltenia, String name)
      throws IOException {

      return get(zaltenia, name);
   }

   /**
    * Builds a new dispatcher on each call, just as get does for "events".
    */
   public static Object events(Zaltenia zaltenia)
      throws IOException {

      return new EventDispatcher(zaltenia, "/WEB-INF/Events");
   }

   /**
    * Unlike get, this runs the event at once with no arguments and returns the result of
    * zaltenia.event, not the Event itself.
    */
   public static Object call(Zaltenia zaltenia, String name)
      throws IOException, ServletException {

      return createEvent(zaltenia, name).doCall();
   }

   /**
    * The map is passed as the event context, so the call reaches the Map overload of Event.doCall.
    */
   public static Object call(
      Zaltenia zaltenia,
      String name,
      Map<String, Object> context
   )
      throws IOException, ServletException {

      return createEvent(zaltenia, name).doCall(context);
   }
   
   /**
    * Same behaviour as call(Zaltenia, String), so scripts can use either spelling.
    */
   public static Object doCall(Zaltenia zaltenia, String name)
      throws IOException, ServletException {

      return createEvent(zaltenia, name).doCall();
   }

   public static Object doCall(
      Zaltenia zaltenia,
      String name,
      Map<String, Object> context
   )
      throws IOException, ServletException {

      return createEvent(zaltenia, name).doCall(context);
   }

   /**
    * Same behaviour as call(Zaltenia, String).
    */
   public static Object invokeMethod(Zaltenia zaltenia, String name)
      throws IOException, ServletException {

      return createEvent(zaltenia, name).doCall();
   }

   public static Object invokeMethod(
         Zaltenia zaltenia,
         String name,
         Map<String, Object> context
      )
         throws IOException, ServletException {

      return createEvent(zaltenia, name).doCall(context);
   }
   
   /**
    * When the closure is invoked, Groovy selects the doCall overload that matches the runtime
    * argument types. Every overload passes the stored path first and keeps the remaining arguments
    * in their order.
    */
   public static final class Event extends Closure {
      private final Zaltenia zaltenia;
      private final PathContext pc;

      protected Event(Zaltenia zaltenia, PathContext pc) {
         // Passing zaltenia as the closure owner makes unresolved names inside the closure
         // resolve against the Zaltenia instance.
         super(zaltenia);
         this.zaltenia = zaltenia;
         this.pc = pc;
      }

      public Object doCall()
         throws IOException, ServletException {

         return zaltenia.event(pc);
      }

      public Object doCall(final String command)
         throws IOException, ServletException {

         return zaltenia.event(pc, command);
      }

      /**
       * Because Groovy picks the most specific overload at runtime, a String argument goes to the
       * command overload and a Map argument to the context overload. This one therefore receives
       * other payload types.
       */
      public Object doCall(final Object payload)
         throws IOException, ServletException {

         return zaltenia.event(pc, payload);
      }

      public Object doCall(final String command, final Object payload)
         throws IOException, ServletException {

         return zaltenia.event(pc, command, payload);
      }

      /**
       * A single Map argument is treated as the event context, not as a payload.
       */
      public Object doCall(final Map<String,Object> context)
         throws IOException, ServletException {

         return zaltenia.event(pc, context);
      }

      public Object doCall(final Map<String,Object> context, final String command)
         throws IOException, ServletException {

         return zaltenia.event(pc, context, command);
      }

      public Object doCall(final Map<String,Object> context, final Object payload)
         throws IOException, ServletException {

         return zaltenia.event(pc, context, payload);
      }

      public Object doCall(final Map<String,Object> context, final String command, final Object payload)
         throws IOException, ServletException {

         return zaltenia.event(pc, context, command, payload);
      }

      /**
       * These overloads take the servlet request and response last, after any context, command or
       * payload.
       */
      public Object doCall(HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

         return zaltenia.event(pc, request, response);
      }

      public Object doCall(final Map<String,Object> context, HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

         return zaltenia.event(pc, context, request, response);
      }

      public Object doCall(final String command, HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

         return zaltenia.event(pc, command, request, response);
      }

      public Object doCall(final Map<String,Object> context, final String command, HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

         return zaltenia.event(pc, context, command, request, response);
      }

      public Object doCall(final Object payload, HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

         return zaltenia.event(pc, payload, request, response);
      }

      public Object doCall(final Map<String,Object> context, final Object payload, HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

         return zaltenia.event(pc, context, payload, request, response);
      }

      public Object doCall(final String command, final Object payload, HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

         return zaltenia.event(pc, command, payload, request, response);
      }

      public Object doCall(final Map<String, Object> context, final String command, final Object payload, HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

         return zaltenia.event(pc, context, command, payload, request, response);
      }
   }

   /**
    * Holds a resolved directory so that names looked up through it resolve relative to that
    * directory.
    */
   public static final class EventDispatcher {
      private final Zaltenia zaltenia;
      private final PathContext dir;
      
      /**
       * Resolves the directory string eagerly with the one-argument resolvePath, so a bad
       * directory fails when the dispatcher is built.
       */
      protected EventDispatcher(Zaltenia zaltenia, String dir)
         throws IOException {

         this(zaltenia, zaltenia.resolvePath(dir));
      }

      protected EventDispatcher(Zaltenia zaltenia, PathContext dir) {
         this.zaltenia = zaltenia;
         this.dir = dir;
      }

      protected Event createEvent(String name)
         throws IOException {

         // Resolves the name relative to the stored directory, for example foo under
         // /WEB-INF/Events.
         PathContext pc = dir.resolve(name);
         return new Event(zaltenia, pc);
      }

      protected Event createEvent(PathContext pc) {
         return new Event(zaltenia, pc);
      }

      /**
       * Supports subscript access such as zaltenia.events['foo'], with the same resolution as
       * property access on the dispatcher.
       */
      public Object getAt(String name)
         throws IOException {

         return createEvent(name);
      }

      public Object getAt(PathContext pc) {
         return createEvent(pc);
      }
   }
}
