#!/usr/bin/env python3
# Makes view binding classes (as Android's view binding does) from res/layout/*.xml:
# usage: viewbinding.py <res/layout dir> <out dir>
import os, re, sys, xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
T = '{http://schemas.android.com/tools}'
PKG = 'com.app.smartvpn.databinding'
VIEW_PKG = {'View': 'android.view', 'ViewGroup': 'android.view', 'ViewStub': 'android.view',
            'SurfaceView': 'android.view', 'TextureView': 'android.view', 'WebView': 'android.webkit'}
camel = lambda s, up: re.sub(r'_(\w)', lambda m: m.group(1).upper(), (s[:1].upper() + s[1:]) if up else s)
jtype = lambda t: t if '.' in t else VIEW_PKG.get(t, 'android.widget') + '.' + t

def make(layout, out):
    name = os.path.basename(layout)[:-4]
    cls = camel(name, True) + 'Binding'
    root = ET.parse(layout).getroot()
    if root.tag == 'merge' or root.get(T + 'viewBindingIgnore') == 'true':
        return
    views = {}
    for e in root.iter():
        if e.tag not in ('include', 'fragment', 'view') and (e.get(A + 'id') or '').startswith(('@+id/', '@id/')):
            views.setdefault(e.get(A + 'id').split('/', 1)[1], jtype(e.tag))
    views = list(views.items())
    rt = jtype(root.tag)
    j = ['// Generated from res/layout/%s.xml by scripts/viewbinding.py' % name, 'package %s;' % PKG, '',
         'import android.view.LayoutInflater;', 'import android.view.View;', 'import android.view.ViewGroup;',
         'import com.app.smartvpn.R;', '',
         'public final class %s implements androidx.viewbinding.ViewBinding {' % cls,
         '  private final %s rootView;' % rt]
    j += ['  public final %s %s;' % (t, camel(i, False)) for i, t in views]
    j += ['', '  private %s(%s) {' % (cls, ', '.join(['%s rootView' % rt] + ['%s %s' % (t, camel(i, False)) for i, t in views])),
          '    this.rootView = rootView;'] + ['    this.%s = %s;' % ((camel(i, False),) * 2) for i, _ in views]
    j += ['  }', '', '  @Override', '  public %s getRoot() {' % rt, '    return rootView;', '  }', '',
          '  public static %s inflate(LayoutInflater inflater) {' % cls, '    return inflate(inflater, null, false);', '  }', '',
          '  public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {' % cls,
          '    View root = inflater.inflate(R.layout.%s, parent, false);' % name,
          '    if (attachToParent) parent.addView(root);', '    return bind(root);', '  }', '',
          '  public static %s bind(View rootView) {' % cls,
          '    return new %s(%s);' % (cls, ', '.join(['(%s) rootView' % rt] + ['(%s) find(rootView, R.id.%s)' % (t, i) for i, t in views])),
          '  }', '',
          '  private static View find(View rootView, int id) {', '    View view = rootView.findViewById(id);',
          '    if (view == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));',
          '    return view;', '  }', '}', '']
    with open(os.path.join(out, cls + '.java'), 'w') as f:
        f.write('\n'.join(j))

src, dst = sys.argv[1], os.path.join(sys.argv[2], *PKG.split('.'))
os.makedirs(dst, exist_ok=True)
for n in sorted(os.listdir(src)):
    if n.endswith('.xml'):
        make(os.path.join(src, n), dst)
