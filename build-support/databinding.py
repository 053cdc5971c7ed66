#!/usr/bin/env python3
"""Strip data-binding markup from layouts so plain aapt can compile them.

Usage: python3 databinding.py <src res dir> <out res dir>

Copies the res tree. In each layout whose root is <layout> it drops the wrapper and <data>,
removes the attributes holding @{...} and tags the views as the data-binding compiler does:
the root gets android:tag="layout/<name>_0", every other view with an expression gets
android:tag="binding_<n>" (n = 1, 2, ... in document order).
"""
import os
import shutil
import sys
from xml.dom import minidom


def strip(path, name):
    doc = minidom.parse(path)
    wrapper = doc.documentElement
    if wrapper.tagName != "layout":
        return
    root = [n for n in wrapper.childNodes
            if n.nodeType == n.ELEMENT_NODE and n.tagName != "data"][0]
    for key, value in wrapper.attributes.items():
        if key.startswith("xmlns") and not root.hasAttribute(key):
            root.setAttribute(key, value)
    count = 0
    for el in [root] + root.getElementsByTagName("*"):
        bound = [k for k, v in el.attributes.items() if "@{" in v]
        for k in bound:
            el.removeAttribute(k)
        if el is root:
            el.setAttribute("android:tag", "layout/%s_0" % name)
        elif bound:
            count += 1
            el.setAttribute("android:tag", "binding_%d" % count)
    doc.replaceChild(root, wrapper)
    with open(path, "w", encoding="utf-8") as out:
        out.write(doc.toxml(encoding="utf-8").decode("utf-8"))


def main(src, dst):
    if os.path.exists(dst):
        shutil.rmtree(dst)
    shutil.copytree(src, dst)
    for folder in os.listdir(dst):
        if not folder.startswith("layout"):
            continue
        for f in os.listdir(os.path.join(dst, folder)):
            if f.endswith(".xml"):
                strip(os.path.join(dst, folder, f), f[:-4])


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
