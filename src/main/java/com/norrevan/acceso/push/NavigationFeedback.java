/*
 * Injects a script into a WebView that reports in-page navigation progress as console debug
 * messages of the form GFTU_NAV:<token>:START and GFTU_NAV:<token>:READY. A trusted, unmodified
 * left click on a same-origin https link to a different path or query starts tracking. READY
 * follows once the main content has changed and settled, on page hide, on an error while checking,
 * or 12 seconds after start. While tracking, wrapped fetch and XMLHttpRequest calls to the page
 * origin or a fixed host list count as pending, except URLs matching a skip pattern.
 */
package com.norrevan.acceso.push;

import android.webkit.WebView;

/**
 * Holds only static members, and the constructor is private; each install call evaluates a fresh
 * copy of the script with the token substituted.
 */
public final class NavigationFeedback {
    /**
     * READY needs all of these at one poll: document.readyState is complete, the chosen root has
     * text other than a bare loading word or a loaded visible image, every visible image is
     * complete, no visible busy indicator shows, the signature differs from the one taken at
     * start, no tracked request is pending, and 650 ms have passed since the signature or pending
     * set last changed. Polls run 120 ms apart. Example: click at 0, content swaps at 400, last
     * request ends at 900; the earliest READY is the first poll at or after 1550.
     */
    private static final String SOURCE = """
            (function () {
              'use strict';
              var signal='GFTU_NAV:__GFTU_LOADING_TOKEN__:';
              function notify(state){try{window.console.debug(signal+state);}catch(_){}}
              if(window.__gftuNativeNavigationV2 || !document.body)return;
              var active=false,poll=null,timeout=null,originalSignature='',lastSignature='',initialUrl='',lastChange=0;
              var pending=new Set();
              function pageInfo() {
                var group=document.getElementById('SITE_PAGES_TRANSITION_GROUP');
                var root=null;
                if(group){
                  for(var i=group.children.length-1;i>=0;i--){
                    var node=group.children[i];var r=node.getBoundingClientRect();
                    if(r.width>0 && r.height>0 && window.getComputedStyle(node).visibility!=='hidden' && Number(window.getComputedStyle(node).opacity)!==0){root=node;break;}
                  }
                }
                root=root || document.querySelector('#PAGES_CONTAINER main,main,[role="main"]');
                if(!root)return {signature:'',ready:false};
                var text=String(root.innerText || root.textContent || '').replace(/\\s+/g,' ').trim();
                var images=Array.prototype.slice.call(root.querySelectorAll('img'));
                var visible=images.filter(function(image){var r=image.getBoundingClientRect();return r.width>0 && r.height>0 && r.top<window.innerHeight && r.bottom>0;});
                var readyImages=visible.every(function(image){return image.complete;});
                var busy=Array.prototype.slice.call(root.querySelectorAll('[aria-busy="true"],[role="progressbar"],[data-testid="page-loading"]')).some(function(node){var r=node.getBoundingClientRect();return r.width>0 && r.height>0 && window.getComputedStyle(node).visibility!=='hidden';});
                var hasContent=(text.length>0 && !/^(loading|cargando)[.\\s…]*$/i.test(text)) || visible.some(function(image){return image.complete && image.naturalWidth>0;});
                return {signature:root.id+'|'+text.slice(0,6000)+'|'+images.slice(0,20).map(function(image){return image.currentSrc || image.src;}).join('|'),
                  ready:document.readyState==='complete' && hasContent && readyImages && !busy};
              }
              function stop(){active=false;clearTimeout(poll);clearTimeout(timeout);poll=null;pending.clear();notify('READY');}
              function schedule(){if(active && poll===null)poll=setTimeout(check,120);}
              function check(){
                poll=null;if(!active)return;
                try{
                  var info=pageInfo(),now=Date.now();
                  if(info.signature!==lastSignature){lastSignature=info.signature;lastChange=now;}
                  var changed=info.signature && info.signature!==originalSignature;
                  if(info.ready && changed && pending.size===0 && now-lastChange>=650){stop();return;}
                  schedule();
                }catch(_){stop();}
              }
              function begin(fallback){
                if(active)return;
                var info;try{info=pageInfo();}catch(_){return;}
                active=true;originalSignature=fallback?'':info.signature;lastSignature=info.signature;
                initialUrl=window.location.href;lastChange=Date.now();
                notify('START');timeout=setTimeout(stop,12000);schedule();
              }
              function relevant(value) {
                try {
                  var url=new URL(typeof value==='string'?value:value.url,window.location.href);
                  if(/frog\\.wix\\.com|analytics|sentry|telemetry|bi-event|fedops/i.test(url.href))return false;
                  return url.origin===window.location.origin || /(^|\\.)(wixapis\\.com|wixstatic\\.com|parastorage\\.com|wixapps\\.net)$/.test(url.hostname);
                } catch(_){return false;}
              }
              function requestStarted(value) {
                if(!active || !relevant(value))return function(){};
                var key={};pending.add(key);lastChange=Date.now();
                return function(){if(pending.delete(key)){lastChange=Date.now();schedule();}};
              }
              try { if(typeof window.fetch==='function'){
                var originalFetch=window.fetch;
                window.fetch=function(){
                  var done=requestStarted(arguments[0]),result;
                  try{result=originalFetch.apply(this,arguments);}catch(error){done();throw error;}
                  result.then(done,done);return result;
                };
              }
              if(window.XMLHttpRequest){
                var proto=window.XMLHttpRequest.prototype,open=proto.open,send=proto.send;
                proto.open=function(){this.__gftuLoadingUrl=arguments[1];return open.apply(this,arguments);};
                proto.send=function(){var done=requestStarted(this.__gftuLoadingUrl);this.addEventListener('loadend',done,{once:true});try{return send.apply(this,arguments);}catch(error){done();throw error;}};
              }
              } catch (_) {}
              document.addEventListener('click',function(event){
                if(!event.isTrusted || event.button!==0 || event.ctrlKey || event.metaKey || event.shiftKey || event.altKey)return;
                var path=event.composedPath?event.composedPath():[],link=event.target && event.target.closest ? event.target.closest('a[href]'):null;
                if(!link){for(var i=0;i<path.length;i++){if(path[i] && path[i].tagName==='A' && path[i].href){link=path[i];break;}}}
                if(!link || link.hasAttribute('download') || (link.target && link.target!=='_self'))return;
                var destination;try{destination=new URL(link.href,window.location.href);}catch(_){return;}
                if(destination.origin!==window.location.origin || destination.protocol!=='https:')return;
                if(destination.pathname===window.location.pathname && destination.search===window.location.search)return;
                begin(false);
              },true);
              window.addEventListener('pagehide',stop);
              new MutationObserver(schedule).observe(document.body,{subtree:true,childList:true});
              window.__gftuNativeNavigationV2={begin:begin,stop:stop};
            })();
            """;

    private NavigationFeedback() {}

    /**
     * The token lands inside a single-quoted JavaScript string, so it must not contain a quote or
     * backslash for the script to parse. The script exposes begin and stop on a window property.
     * It returns early if that property already exists or the document has no body.
     */
    public static void install(WebView view, String token) {
        // The null callback discards the script's result. Calling install again on the same page
        // changes nothing, because the window property guard makes the script return early.
        view.evaluateJavascript(SOURCE.replace("__GFTU_LOADING_TOKEN__", token), null);
    }
}
